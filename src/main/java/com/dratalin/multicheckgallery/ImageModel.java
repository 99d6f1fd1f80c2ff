package com.dratalin.multicheckgallery;

/** One picture of the gallery: its id in the media store, its file path and whether it is checked. */
public class ImageModel {

    private String id;
    private String path;
    private Boolean isChecked;

    public ImageModel(String id, String path, Boolean isChecked) {
        this.id = id;
        this.path = path;
        this.isChecked = isChecked;
    }

    public String getPath() {
        return path;
    }

    public Boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(Boolean isChecked) {
        this.isChecked = isChecked;
    }
}
