package com.calsavan.spin.api.coreapi;

/**
 * A person's picture: its image type and the image bytes.
 */
public final class Thumbnail {
    private final String type;

    private final byte[] data;

    public Thumbnail(String type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
