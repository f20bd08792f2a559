/*
 * Backs the nearby-user ListView with ProfileInfo entries and lets the SearchView narrow them by a
 * case-insensitive substring match on name or bio. It keeps two references: originalArray is the
 * full list handed in, and shownArray is what getView and getCount read and what the filter
 * replaces. Tapping a row opens Profile with that row's name as the "username" extra.
 */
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
    CustomFilter filter;
    ArrayList<ProfileInfo> shownArray;
    ArrayList<ProfileInfo> originalArray;
    public MyListAdapter(Context context,ArrayList<ProfileInfo> originalArray){
        super(context,0,originalArray);
        this.c=context;
        // Both fields start as the same list object; publishResults later points shownArray at a
        // new match list or back at originalArray.
        this.shownArray=originalArray;
        this.originalArray=originalArray;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=(LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row and ignores convertView, so no recycled view state
        // carries over between rows.
        View view=inflater.inflate(R.layout.box_inflate,null);
        TextView name=view.findViewById(R.id.name);
        name.setText(shownArray.get(position).getName());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // position is fixed when the row is bound, but shownArray is read at click time, so
               // the name comes from whatever list is current at that index.
               goProfile(shownArray.get(position).getName());
            }
        });
        return view;


    }

    /**
     * The displayed name is passed as the "username" extra, which Profile uses to fetch the
     * profile.
     */
    public void goProfile(String str){
        Intent i=new Intent(c,Profile.class);
        i.putExtra("username",str);
        c.startActivity(i);

    }

    @Override
    public int getCount() {
        return (shownArray==null)?0:shownArray.size();
    }

    @Override
    public Filter getFilter() {
        // Created lazily once and reused for every query.
        if(filter==null){
            filter=new CustomFilter();
        }
        return filter;
    }

    class CustomFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults f=new FilterResults();
            // A null or empty query restores the full list. Otherwise both sides are upper-cased,
            // so "dev" becomes "DEV" and matches a bio of "Android Developer".
            if(constraint!=null && constraint.length()>0){
                constraint=constraint.toString().toUpperCase();
                ArrayList<ProfileInfo> matches=new ArrayList<>();
                for(int i=0;i<originalArray.size();i++){
                    if(originalArray.get(i).getName().toUpperCase().contains(constraint) || originalArray.get(i).getBio().toUpperCase().contains(constraint)){
                        // Matches are copies built from name and bio only, not the original
                        // objects.
                        ProfileInfo p=new ProfileInfo(originalArray.get(i).getName(),originalArray.get(i).getBio());
                        matches.add(p);
                    }

                }
                f.count=matches.size();
                f.values=matches;
            }else{
                f.count=originalArray.size();
                f.values=originalArray;
            }
            return f;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering on a worker thread and this method on the UI thread, so
            // the list swap and the notify happen where the ListView reads them.
            shownArray=(ArrayList<ProfileInfo>)results.values;
            notifyDataSetChanged();

        }
    }
}
