package com.velsalio.proxymeet;

public class ProfileInfo {
    private String name,bio;

    public ProfileInfo(String name,String bio){
        this.name=name;
        this.bio=bio;
    }

    public String getName(){
        return name;
    }

    public String getBio(){
        return bio;
    }
}
