/*
 * Holds one featured creation as public, mutable strings and, when constructed, works out the URL
 * of its preview image from the id and a thumbnail-size flag.
 */
package com.obvotra.components.featured;

public class Creation {
    public String id, title, author, other, app, link, ext, url;
    public String preview;

    public Creation(String id, String title, String author, String other, String app, String link,
                    String ext, String url, int thumbsize) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.other = other;
        this.app = app;
        this.link = link;
        this.ext = ext;
        this.url = url;
        this.preview = getPreview(id, thumbsize);
    }

    /**
     * A thumbsize of 0 gives the plain name and any other value adds the "md_" prefix; id "42"
     * with thumbsize 1 gives .../feature/md_42.jpg, an empty id gives "None", and a null id
     * throws.
     */
    private String getPreview(String id, int thumbsize) {
        String thumbsize_string = "";
        if (thumbsize == 0) {
            thumbsize_string = "";
        } else {
            thumbsize_string = "md_";
        }

        if (!id.equals("")) {
            return "http://cdn.creations.example/feature/" + thumbsize_string + id + ".jpg";
        } else {
            return "None";
        }
    }
}
