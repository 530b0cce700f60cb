/*
 * Reads the whole document into one string, then walks it from one '<' to the next. Text before
 * each '<' goes to text unless it is only whitespace, and the construct after it is skipped or
 * parsed. A stack of open tag names checks that each end tag matches the last open start tag, and
 * rootSeen allows only one top-level element. Handler callbacks follow document order from
 * startDocument to endDocument. The first malformed construct throws, and most messages give a
 * character offset.
 */
package com.bravotix.util.qdxml;

import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

/**
 * A small XML reader: elements with attributes (single or double quoted), self-closing tags, text,
 * comments, the xml declaration and the five predefined entities. A malformed document throws.
 */
public class QDParser
{
    public static void parse(DocHandler doc, Reader r) throws Exception
    {
        StringBuffer all = new StringBuffer();
        int c;
        while ((c = r.read()) != -1)
        {
            all.append((char) c);
        }
        String s = all.toString();
        Stack open = new Stack();
        int i = 0;
        boolean rootSeen = false;

        doc.startDocument();
        while (i < s.length())
        {
            int lt = s.indexOf('<', i);
            String text = s.substring(i, lt < 0 ? s.length() : lt);
            // Whitespace-only runs are dropped. Other text is passed untrimmed, and any text
            // before the root opens or after it closes throws.
            if (text.trim().length() > 0)
            {
                if (open.empty())
                    throw new Exception("Text outside of the root element at " + i);
                doc.text(decode(text, i));
            }
            if (lt < 0)
                break;

            // The comment case comes before the general '<!' case so that a '>' inside a comment,
            // as in '<!-- a > b -->', does not end it early; other '<!' declarations end at their
            // first '>'.
            if (s.startsWith("<!--", lt))
            {
                i = skipPast(s, "-->", lt);
            }
            else if (s.startsWith("<?", lt))
            {
                i = skipPast(s, "?>", lt);
            }
            else if (s.startsWith("<!", lt))
            {
                i = skipPast(s, ">", lt);
            }
            else if (s.startsWith("</", lt))
            {
                int gt = s.indexOf('>', lt);
                if (gt < 0)
                    throw new Exception("Unclosed end tag at " + lt);
                // Spaces around the name are trimmed, so '</row >' closes row.
                String tag = s.substring(lt + 2, gt).trim();
                if (open.empty() || !open.peek().equals(tag))
                    throw new Exception("Unexpected end tag </" + tag + "> at " + lt);
                open.pop();
                doc.endElement(tag);
                i = gt + 1;
            }
            else
            {
                // A start tag while nothing is open is a root; a second one throws.
                if (open.empty() && rootSeen)
                    throw new Exception("More than one root element at " + lt);
                rootSeen = true;
                i = parseStartTag(doc, s, lt + 1, open);
            }
        }
        if (!open.empty())
            throw new Exception("Element <" + open.peek() + "> is not closed");
        if (!rootSeen)
            throw new Exception("No root element");
        doc.endDocument();
    }

    /**
     * Reads a start tag from just after its '<' and returns the index after its '>'.
     */
    private static int parseStartTag(DocHandler doc, String s, int i, Stack open) throws Exception
    {
        int start = i;
        while (i < s.length() && isNameChar(s.charAt(i)))
            i++;
        String tag = s.substring(start, i);
        if (tag.length() == 0)
            throw new Exception("Missing tag name at " + start);
        Hashtable attrs = new Hashtable();
        while (true)
        {
            i = skipSpace(s, i);
            if (i >= s.length())
                throw new Exception("Unclosed tag <" + tag + ">");
            char c = s.charAt(i);
            if (c == '>')
            {
                // Pushed before startElement; a self-closing tag is never pushed and gets both
                // events at once.
                open.push(tag);
                doc.startElement(tag, attrs);
                return i + 1;
            }
            if (c == '/')
            {
                if (!s.startsWith("/>", i))
                    throw new Exception("Bad '/' in tag <" + tag + ">");
                doc.startElement(tag, attrs);
                doc.endElement(tag);
                return i + 2;
            }
            int nameStart = i;
            while (i < s.length() && isNameChar(s.charAt(i)))
                i++;
            String name = s.substring(nameStart, i);
            if (name.length() == 0)
                throw new Exception("Bad character '" + c + "' in tag <" + tag + ">");
            i = skipSpace(s, i);
            if (i >= s.length() || s.charAt(i) != '=')
                throw new Exception("Attribute " + name + " has no value in <" + tag + ">");
            i = skipSpace(s, i + 1);
            // A space stands for the end of input, so a value cut off there fails the quote check.
            char quote = i < s.length() ? s.charAt(i) : ' ';
            if (quote != '"' && quote != '\'')
                throw new Exception("Attribute " + name + " is not quoted in <" + tag + ">");
            // The value ends at the next matching quote, so the other kind may appear inside, as
            // in title="it's". A repeated attribute name overwrites the earlier value.
            int end = s.indexOf(quote, i + 1);
            if (end < 0)
                throw new Exception("Unclosed quote of attribute " + name);
            attrs.put(name, decode(s.substring(i + 1, end), i));
            i = end + 1;
        }
    }

    private static String decode(String str, int at) throws Exception
    {
        // Returns the same string when there is no entity; at is used only in error messages.
        if (str.indexOf('&') < 0)
            return str;
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < str.length())
        {
            char c = str.charAt(i);
            if (c != '&')
            {
                out.append(c);
                i++;
                continue;
            }
            int semi = str.indexOf(';', i);
            if (semi < 0)
                throw new Exception("Unterminated entity near " + at);
            String ent = str.substring(i + 1, semi);
            // Only the five named entities are known, so a numeric reference such as &#65; ends up
            // here and throws.
            if (ent.equals("lt"))
                out.append('<');
            else if (ent.equals("gt"))
                out.append('>');
            else if (ent.equals("amp"))
                out.append('&');
            else if (ent.equals("quot"))
                out.append('"');
            else if (ent.equals("apos"))
                out.append('\'');
            else
                throw new Exception("Unknown entity &" + ent + "; near " + at);
            i = semi + 1;
        }
        return out.toString();
    }

    /**
     * Returns the index just after the terminator, where scanning resumes.
     */
    private static int skipPast(String s, String end, int from) throws Exception
    {
        int idx = s.indexOf(end, from);
        if (idx < 0)
            throw new Exception("Missing " + end + " after " + from);
        return idx + end.length();
    }

    private static int skipSpace(String s, int i)
    {
        // Any character up to and including space counts, so tabs and line breaks are skipped too.
        while (i < s.length() && s.charAt(i) <= ' ')
            i++;
        return i;
    }

    private static boolean isNameChar(char c)
    {
        return Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)
                || c == '-' || c == '_' || c == ':' || c == '.';
    }
}
