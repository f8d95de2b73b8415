package com.brisato.capsyapici2.models;

/**
 * One collage style. The icon id (an R.drawable value) is the style's identity; -1 means none
 * has been chosen.
 */
public class CapsType {

    private String name;
    private int icon_id = -1;

    public CapsType(){}

    public CapsType(String name, int iconId){
        this.name = name;
        this.icon_id = iconId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon_id() {
        return icon_id;
    }

    public void setIcon_id(int icon_id) {
        this.icon_id = icon_id;
    }
}
