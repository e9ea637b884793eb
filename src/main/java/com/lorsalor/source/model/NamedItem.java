package com.lorsalor.source.model;

import com.lorsalor.http.response.HttpStatusException;

/**
 * HTTP Status exception + label
 */
public class NamedItem extends HttpStatusException {
    private final String label;

    public NamedItem(int status, String label, String item) {
        // The message joins label and item with a hyphen: label "a" and item "b" give "a-b".
        super(status, label + "-" + item);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
