package com.velsalio.proxymeet;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class MyListAdapter extends ArrayAdapter<ProfileInfo> implements Filterable {
    Context c;
    CustomFilter cs;
    ArrayList<ProfileInfo> originalArray;
    ArrayList<ProfileInfo> tempArray;
    public MyListAdapter(Context context,ArrayList<ProfileInfo> originalArray){
        super(context,0,originalArray);
        this.c=context;
        this.originalArray=originalArray;
        tempArray=originalArray;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=(LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.box_inflate,null);
        TextView name=view.findViewById(R.id.name);
        name.setText(originalArray.get(position).getName());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               goProfile(originalArray.get(position).getName());
            }
        });
        return view;


    }

    public void goProfile(String str){
        Intent i=new Intent(c,Profile.class);
        i.putExtra("username",str);
        c.startActivity(i);

    }

    @Override
    public int getCount() {
        return (originalArray==null)?0:originalArray.size();
    }

    @Override
    public Filter getFilter() {
        if(cs==null){
            cs=new CustomFilter();
        }
        return cs;
    }

    class CustomFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults f=new FilterResults();
            if(constraint!=null && constraint.length()>0){
                constraint=constraint.toString().toUpperCase();
                ArrayList<ProfileInfo> adapter=new ArrayList<>();
                for(int i=0;i<tempArray.size();i++){
                    if(tempArray.get(i).getName().toUpperCase().contains(constraint) || tempArray.get(i).getBio().toUpperCase().contains(constraint)){
                        ProfileInfo p=new ProfileInfo(tempArray.get(i).getName(),tempArray.get(i).getBio());
                        adapter.add(p);
                    }

                }
                f.count=adapter.size();
                f.values=adapter;
            }else{
                f.count=tempArray.size();
                f.values=tempArray;
            }
            return f;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            originalArray=(ArrayList<ProfileInfo>)results.values;
            notifyDataSetChanged();

        }
    }
}
