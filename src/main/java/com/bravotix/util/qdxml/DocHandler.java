package com.bravotix.util.qdxml;

import java.util.Hashtable;

/**
 * Receives the events of a document read by QDParser.
 */
public interface DocHandler
{
    /**
     * Attribute values arrive with entities decoded. A self-closing tag gets endElement right
     * after this call.
     */
    public void startElement(String tag, Hashtable attributes) throws Exception;

    public void endElement(String tag) throws Exception;

    public void startDocument() throws Exception;

    public void endDocument() throws Exception;

    /**
     * Called only for text that is not all whitespace, with entities decoded and the whitespace
     * kept.
     */
    public void text(String str) throws Exception;
}
