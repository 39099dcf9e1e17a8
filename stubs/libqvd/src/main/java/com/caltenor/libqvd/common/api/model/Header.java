// Stand-in for the QVD library's Header: the XML table header of a QVD file.
package com.caltenor.libqvd.common.api.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lombok.Getter;

@Getter
public final class Header {

    private final String tableName;

    private final List<HeaderField> fields;

    private final int recordByteSize;

    private final int noOfRecords;

    private final long offset;

    private final long length;

    private Header(final Element root) {
        tableName = text(root, "TableName");
        recordByteSize = Integer.parseInt(text(root, "RecordByteSize"));
        noOfRecords = Integer.parseInt(text(root, "NoOfRecords"));
        offset = Long.parseLong(text(root, "Offset"));
        length = Long.parseLong(text(root, "Length"));
        fields = new ArrayList<>();
        final NodeList list = root.getElementsByTagName("QvdFieldHeader");
        for (int i = 0; i < list.getLength(); i++) {
            fields.add(new HeaderField((Element) list.item(i)));
        }
    }

    /** Parses the XML part of a QVD file (without the trailing line end and NUL). */
    public static Header parse(final byte[] xml) throws IOException {
        try {
            return new Header(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement());
        } catch (final Exception e) {
            throw new IOException("Invalid QVD header: " + e.getMessage(), e);
        }
    }

    /** The text of a direct child element ("" when absent). */
    static String text(final Element parent, final String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    @Getter
    public static final class HeaderField {

        private final String fieldName;

        private final int bitOffset;

        private final int bitWidth;

        private final int bias;

        private final int noOfSymbols;

        private final long offset;

        private final long length;

        private final ConsolidatedType consolidatedType;

        HeaderField(final Element e) {
            fieldName = text(e, "FieldName");
            bitOffset = Integer.parseInt(text(e, "BitOffset"));
            bitWidth = Integer.parseInt(text(e, "BitWidth"));
            bias = Integer.parseInt(text(e, "Bias"));
            noOfSymbols = Integer.parseInt(text(e, "NoOfSymbols"));
            offset = Long.parseLong(text(e, "Offset"));
            length = Long.parseLong(text(e, "Length"));
            final List<String> tags = new ArrayList<>();
            final NodeList strings = e.getElementsByTagName("String");
            for (int i = 0; i < strings.getLength(); i++) {
                tags.add(strings.item(i).getTextContent().trim());
            }
            final NodeList format = e.getElementsByTagName("NumberFormat");
            consolidatedType = ConsolidatedType.of(tags, format.getLength() == 0 ? "" : text((Element) format.item(0), "Type"));
        }
    }
}
