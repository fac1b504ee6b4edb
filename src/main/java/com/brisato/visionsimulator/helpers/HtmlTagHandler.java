package com.brisato.visionsimulator.helpers;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import org.xml.sax.XMLReader;

/**
 * Parses the app's HTML texts (descriptions, references, share texts) into styled text. It is the
 * tag handler that Html.fromHtml calls for tags it leaves out; the app's texts use only tags that
 * Html supports (b, i, br), so it handles none.
 */
public class HtmlTagHandler implements Html.TagHandler {

    public static Spanned parseHTML(String html) {
        //noinspection deprecation
        return Html.fromHtml(html, null, new HtmlTagHandler());
    }

    /**
     * Tags that Html leaves out are dropped; only their text stays.
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    }
}
