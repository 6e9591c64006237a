/*
 * Rebuilds a readable manifest for an installed package. extractManifest rejects empty package
 * names. readManifest then checks that the package is installed, opens its compiled
 * AndroidManifest.xml through a package context's AssetManager, and passes the parser to
 * xmlToString. xmlToString walks the token stream and writes tags back out with
 * line-break-and-space indentation, using resolveStringResource to inline @-prefixed string
 * attributes. The text is kept only if it declares the requested package. Exceptions while opening
 * or parsing are caught, and the caller gets null when no matching text results.
 */
package com.obdator.engine.appinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extracts the manifest of an installed package by accessing the package's resources.
 */
final class ManifestExtractor {

    /** Extract manifest of an installed package
     * @param ctx - application context
     * @param packageName - name of installed package
     * @param path - not used
     * @return manifest or null
     */
    static String extractManifest(final Context ctx, final String packageName, final String path) {
        String manifest = null;
        // A null or empty name returns null without querying the package manager.
        if (!TextUtils.isEmpty(packageName)) {
            final ManifestExtractor man = new ManifestExtractor();
            manifest = man.readManifest(ctx, packageName);
        }
        return manifest;
    }

    private ManifestExtractor() {}

    /**
     * @param ctx application context
     * @param packageName name of installed package
     * @return packages's AndroidManifest.xml as String object, rebuilt from the
     * parsed resource so it is not an exact copy of the original file; null on failure
     */
    private String readManifest(final Context ctx, final String packageName) {
        String decodedXML = null;
        String xml = null;
        try {
            // An uninstalled package skips the whole block, so xml stays null and the method logs
            // and returns null.
            if (isPackageInstalled(ctx, packageName)) {
                final Resources parentResources = ctx.getResources();
                // Flags 0 give a plain context for the other package; if the package is gone by
                // now this throws NameNotFoundException, which the outer catch absorbs.
                final Context remoteContext = ctx.createPackageContext(packageName, 0);

                final AssetManager remoteAssetManager = remoteContext.getAssets();
                // Resources are built over the target package's assets but use this app's display
                // metrics and configuration, so @ references resolve in the target package's
                // resource table.
                final Resources remoteResources = new Resources(remoteAssetManager, parentResources.getDisplayMetrics(), parentResources.getConfiguration());

                // Opens the compiled manifest as a pull parser rather than reading it as a plain
                // text file.
                final XmlResourceParser parser = remoteAssetManager.openXmlResourceParser("AndroidManifest.xml");

                // The finally closes the parser even when conversion throws.
                try {
                    xml = xmlToString(parser, remoteResources);
                } finally {
                    parser.close();
                }
            }
        } catch (Exception e) {
            // manifest stays unavailable
        }
        if (xml != null) {
            try {
                // The text is kept only if it contains package= followed by the name and a closing
                // quote, with an optional opening quote; (?s) lets .* cross the line breaks
                // xmlToString inserts. The name is used as part of the regex, so a dot in it
                // matches any character. For a.b.c, a rebuilt tag <manifest package="a.b.c">
                // matches.
                if (xml.matches("(?s).*package\\s*=\\s*\"?" + packageName + "\".*")) {
                    decodedXML = xml;
                }
            } catch (Exception e) {
                // the package check could not be evaluated, keep the manifest
                decodedXML = xml;
            }
        }
        if (decodedXML == null && packageName != null) {
            EngineLog.logInfo("ManifestExtractor failed to extract manifest by package name: " + packageName);
        }

        return decodedXML;
    }

    /**
     * True when the package manager knows the name; a null name or NameNotFoundException gives
     * false.
     */
    private boolean isPackageInstalled(final Context ctx, final String packageName) {
        try {
            if (packageName != null) {
                ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Serializes tokens until END_DOCUMENT; if parsing fails partway, the text built so far is
     * returned rather than an empty string.
     */
    private String xmlToString(final XmlResourceParser xml, final Resources res) {
        final StringBuilder sb = new StringBuilder();

        try {
            // A freshly opened parser reports START_DOCUMENT here, which the switch ignores.
            int eventType = xml.getEventType();
            String indent = "";
            boolean documentBegin = true;
            int indentLevel = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // The root tag gets no leading indent, so the output starts with '<'
                        // rather than a line break.
                        if (documentBegin) {
                            documentBegin = false;
                        }
                        else {
                            sb.append(indent);
                        }
                        // The level rises after this tag's own prefix is written, so its children
                        // are indented one space deeper than it.
                        indentLevel++;
                        indent = indent(indentLevel);
                        sb.append("<").append(xml.getName());
                        sb.append(attributesToString(" ", xml, res));
                        sb.append(">");
                        break;
                    case XmlPullParser.END_TAG:
                        // Decrementing before writing aligns each closing tag with its opening
                        // tag: for a manifest root holding one application element, the root opens
                        // at column 0, application opens as CRLF plus one space, its close is CRLF
                        // plus one space, and the root closes after a bare CRLF.
                        indentLevel--;
                        indent = indent(indentLevel);
                        sb.append(indent);
                        sb.append("</").append(xml.getName()).append(">");
                        break;
                    case XmlPullParser.COMMENT:
                        sb.append(indent);
                        sb.append("<!--").append(xml.getText()).append("-->");
                        break;
                    case XmlPullParser.CDSECT:
                        sb.append(indent);
                        sb.append("<![CDATA[").append(xml.getText()).append("]]>");
                        break;
                    case XmlPullParser.TEXT:
                        sb.append(indent);
                        sb.append(xml.getText());
                        break;
                    case XmlPullParser.PROCESSING_INSTRUCTION:
                        sb.append(indent);
                        sb.append("<?").append(xml.getText()).append("?>");
                        break;
                    case XmlPullParser.IGNORABLE_WHITESPACE:
                        break;
                    default:
                        break;
                }

                // nextToken rather than next, so comments, CDATA sections and processing
                // instructions reach their own cases instead of being skipped or merged into text.
                eventType = xml.nextToken();
            }
        } catch (IOException | OutOfMemoryError | XmlPullParserException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Replaces a value of '@' plus a decimal resource id with that string resource's text; a null
     * value, a non-string resource type or any lookup or parse failure returns the value
     * unchanged.
     */
    private String resolveStringResource(final String value, final Resources res) {
        if (value != null && value.startsWith("@") && res != null) {
            try {
                // substring(1) drops the '@'; a non-numeric remainder throws
                // NumberFormatException, which the catch below absorbs.
                int ident = Integer.parseInt(value.substring(1));

                final String type = res.getResourceTypeName(ident);
                // Only string resources are inlined; drawables, styles and other types stay in
                // their @id form.
                if (type.equalsIgnoreCase("string")) {
                    return res.getString(ident);
                }
            }
            catch (final Exception e) {
            }
        }

        return value;
    }

    /**
     * Writes the given prefix before each attribute, so passing " " produces space-separated
     * name="value" pairs; a tag with zero attributes adds nothing.
     */
    private CharSequence attributesToString(final String namespace, final XmlResourceParser xml, final Resources res) {
        final int count = xml.getAttributeCount();
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < count; i++) {
            sb.append(namespace);
            // The attribute name is written without a namespace prefix.
            sb.append(xml.getAttributeName(i));
            sb.append("=\"");
            sb.append(resolveStringResource(xml.getAttributeValue(i), res));
            sb.append("\"");
        }

        return sb;
    }

    /**
     * Builds a CRLF followed by one space per level: level 2 gives CRLF plus two spaces, and level
     * 0 gives only the CRLF.
     */
    private String indent(final int indentLevel) {
        final StringBuilder sb = new StringBuilder();
        sb.append("\r\n");

        for (int i = 0; i < indentLevel; i++) {
            sb.append(" ");
        }

        return sb.toString();
    }
}
