/*
 * Value object that pairs a height and an attribute map with a url. Equality, hashing and toString
 * use all three.
 */
package app.download;

import java.lang.StringBuilder;

import java.util.LinkedHashMap;

public final class StreamChoice {
    public final LinkedHashMap attributes;
    public final int height;
    public final String url;

    /**
     * The constructor takes height, then attributes, then url. This is not the field declaration
     * order.
     */
    public StreamChoice(int height, LinkedHashMap linkedHashMap, String url) {
        this.height = height;
        this.attributes = linkedHashMap;
        this.url = url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamChoice)) {
            return false;
        }
        StreamChoice streamChoice = (StreamChoice) obj;
        // url.equals and attributes.equals are called directly, so both fields must be non-null
        // for equals to work.
        return this.height == streamChoice.height && this.attributes.equals(streamChoice.attributes) && this.url.equals(streamChoice.url);
    }

    @Override
    public final int hashCode() {
        // Expands to (height*31 + attributes)*31 + url. With height 1, an attributes hash of 0 and
        // a url hash of 0, this gives 961.
        return this.url.hashCode() + ((this.attributes.hashCode() + (this.height * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Choice(height=");
        sb.append(this.height);
        sb.append(", attributes=");
        sb.append(this.attributes);
        sb.append(", url=");
        // The closing text is built by HashCombiner.appendWithSuffix from the builder, the url and
        // ")".
        return sb.append(this.url).append(")").toString();
    }
}
