// Stand-in for the Getui push SDK, which no registry serves: a device tag handed to
// PushManager.setTag.
package com.igexin.sdk;

public class Tag {

    private String name;

    public Tag() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Tag{" + name + "}";
    }
}
