/*
 * Converts per-stroke metadata to and from an XMP packet that lists groups of strokes sharing
 * equal metadata. To write, call setStrokes, then hasMetadataToWrite to build the map of 1-based
 * inclusive stroke ranges per metadata value, then writeMetadata to emit the xpacket wrapper, the
 * RDF group list, each group's creator, and trailing whitespace padding. To read, call setStrokes,
 * then readMetadata. It finds the xpacket header in the raw bytes and checks the UTF-8 byte order
 * mark, then hands the rest to a pull parser that descends to the group list and copies each
 * group's creator onto the strokes in its ranges. The parse helpers share the parser and the
 * current event, tag name and namespace fields as one cursor.
 */
package com.renreria.ink.model;

import android.util.Xml;

import com.renreria.ink.utils.BitUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class is used to serialize and deserialize StrokeMetadata
 * of a list of strokes to and from an XMP packet.
 * 
 * <p>Strokes are set with setStrokes; metadata is then either written
 * from them or read from an input stream and assigned to them.
 */
public class StrokeMetadataSerializer {
    
    /**
     * A run of strokes given as 1-based, inclusive positions in the stroke list, as they appear in
     * the XMP range attributes.
     */
    private static class StrokeRange {
        public final int from;
        public final int to;
        
        public StrokeRange(int from, int to) {
            this.from = from;
            this.to = to;
        }
    }
    
    /**
     * Wraps any failure while writing or reading the packet, including parser, I/O and schema
     * errors.
     */
    public static class StrokeMetadataSerializationException extends Exception {
        private static final long serialVersionUID = -9076167119296899779L;
        public StrokeMetadataSerializationException() {}
        public StrokeMetadataSerializationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
        public StrokeMetadataSerializationException(String detailMessage) {
            super(detailMessage);
        }
        public StrokeMetadataSerializationException(Throwable throwable) {
            super(throwable);
        }
    }
    
    /**
     * The constructor is private, so each call yields a fresh instance with no strokes, cached
     * map, serializer or parser.
     */
    public static StrokeMetadataSerializer newInstance() {
        return new StrokeMetadataSerializer();
    }
    
    /**
     * Created lazily and kept, so one serializer is reused for every writeMetadata call on this
     * instance.
     */
    private XmlSerializer getSerializer() {
        if (serializer == null) {
            serializer = Xml.newSerializer();
        }
        
        return serializer;
    }
    
    private XmlPullParser getParser() {
        if (parser == null) {
            parser = Xml.newPullParser();
        }

        return parser;
    }
    
    /**
     * One padding line: 100 spaces followed by a newline, 101 chars in all.
     */
    private static final char[] PADDING_LINE;
    
    /**
     * The UTF-8 bytes of U+FEFF, the byte order mark that the xpacket begin attribute carries;
     * readMetadata uses it to accept only UTF-8 packets.
     */
    private static final byte[] HEADER_BEGIN_VALUE_UTF_8;
    static {
        PADDING_LINE = new char[101];
        Arrays.fill(PADDING_LINE, ' ');
        PADDING_LINE[100] = '\n';
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            HEADER_BEGIN_VALUE_UTF_8 = "\uFEFF".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen
            throw new RuntimeException("Impossible!");
        }
    }
    /**
     * The ASCII bytes of the xpacket begin instruction up to the equals sign, searched for in the
     * raw stream before any XML parsing.
     */
    private static final byte[] HEADER_PATTERN = { '<', '?', 'x', 'p', 'a', 'c', 'k', 'e', 't', ' ', 'b', 'e', 'g', 'i', 'n', '=' };
    
    private static final String XMP_PROCESSING_INSTRUCTION_BEGIN = "xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"";
    private static final String XMP_PROCESSING_INSTRUCTION_END = "xpacket end='w'";
    private static final String XMP_ENCODING = "UTF-8";
    private static final String NAMESPACE_ADOBE_META = "adobe:ns:meta";
    private static final String NAMESPACE_ADOBE_META_PREFIX = "x";
    private static final String NAMESPACE_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String NAMESPACE_RDF_PREFIX = "rdf";
    private static final String NAMESPACE_WILL = "http://www.renreria.com/will/meta/groups/";
    private static final String NAMESPACE_WILL_PREFIX = "will";
    private static final String NAMESPACE_DC = "http://purl.org/dc/elements/1.1/";
    private static final String NAMESPACE_DC_PREFIX = "dc";
    
    private static final String TAG_XMPMETA = "xmpmeta";
    private static final String TAG_RDF = "RDF";
    private static final String TAG_DESCRIPTION = "Description";
    private static final String TAG_GROUPLIST = "GroupList";
    private static final String TAG_BAG = "Bag";
    private static final String TAG_LI = "li";
    private static final String TAG_ELEMENTS = "Elements";
    private static final String TAG_RANGE = "Range";
    private static final String TAG_EXTENSIONS = "Extensions";
    private static final String TAG_CREATOR = "creator";
    private static final String TAG_SEQ = "Seq";

    private static final String ATTRIBUTE_PARSETYPE = "parseType";
    private static final String ATTRIBUTE_FROM = "from";
    private static final String ATTRIBUTE_TO = "to";

    private static final String PARSE_TYPE_RESOURCE = "Resource";
    
    /**
     * Total padding chars requested; writeMetadata splits it into full lines plus a shorter
     * remainder.
     */
    private static final int PADDING_SIZE = 2048;
    private static final int PADDING_LINE_LENGTH = 100;
    
    /**
     * Matches a whole value such as element(/1/7) and captures the stroke number, here 7.
     */
    private static final String RANGE_PATTERN_STRING = "element\\(/1/(\\d+)\\)";
    private static final Pattern RANGE_PATTERN = Pattern.compile(RANGE_PATTERN_STRING);
    private static final String RANGE_FORMAT = "element(/1/%d)";
    
    /**
     * Held by reference; readMetadata both reads its size and sets metadata on its strokes.
     */
    private List<? extends IStroke> strokes;
    /**
     * Cache of grouped ranges, built by hasMetadataToWrite and cleared by setStrokes.
     */
    private Map<StrokeMetadata, List<StrokeRange>> metadataMap;
    private XmlSerializer serializer;
    private XmlPullParser parser;
    /**
     * Current parse event, tag name and namespace, updated by every parse helper;
     * isAtResourceListItemTag relies on them already holding the current tag.
     */
    private int eventType;
    private String tagName;
    private String namespace;

    private StrokeMetadataSerializer() {
    }
    
    /**
     * Clears the cached ranges so the next hasMetadataToWrite regroups the new list.
     */
    public void setStrokes(List<? extends IStroke> strokes) {
        this.strokes = strokes;
        metadataMap = null;
    }
    
    /**
     * Builds the range map only once per setStrokes, so metadata changed on the strokes afterwards
     * is not picked up. Returns false when no stroke has metadata.
     */
    public boolean hasMetadataToWrite() {
        if (metadataMap == null) {
            metadataMap = getMetadataRanges();
        }
        
        if (metadataMap.size() > 0) {
            return true;
        }
        
        return false;
    }
    
    public boolean writeMetadata(OutputStream outputStream) throws StrokeMetadataSerializationException {
        // metadataMap is built only by hasMetadataToWrite, so that must run after setStrokes and
        // before this. With no groups nothing is written and false is returned.
        if (metadataMap.size() == 0) {
            return false;
        }

        XmlSerializer serializer = getSerializer();
        try {
            serializer.setOutput(outputStream, XMP_ENCODING);

            // startDocument is never called, so no XML declaration is written and the output
            // begins with the xpacket instruction that readMetadata searches for.
            serializer.processingInstruction(XMP_PROCESSING_INSTRUCTION_BEGIN);
            // Each prefix is set just before the start tag on which its namespace declaration
            // should appear; the will and dc prefixes are declared on rdf:Description.
            serializer.setPrefix(NAMESPACE_ADOBE_META_PREFIX, NAMESPACE_ADOBE_META);
            serializer.startTag(NAMESPACE_ADOBE_META, TAG_XMPMETA);
            serializer.setPrefix(NAMESPACE_RDF_PREFIX, NAMESPACE_RDF);
            serializer.startTag(NAMESPACE_RDF, TAG_RDF);
            serializer.setPrefix(NAMESPACE_WILL_PREFIX, NAMESPACE_WILL);
            serializer.setPrefix(NAMESPACE_DC_PREFIX, NAMESPACE_DC);
            serializer.startTag(NAMESPACE_RDF, TAG_DESCRIPTION);

            // Groups begin
            serializer.startTag(NAMESPACE_WILL, TAG_GROUPLIST);
            serializer.startTag(NAMESPACE_RDF, TAG_BAG);

            // Groups come out in HashMap iteration order, which need not follow stroke order;
            // readers rely on the ranges, not on group order.
            for (StrokeMetadata metadata : metadataMap.keySet()) {

                // Group of one range or more strokes begin
                serializer.startTag(NAMESPACE_RDF, TAG_LI);
                serializer.attribute(NAMESPACE_RDF, ATTRIBUTE_PARSETYPE, PARSE_TYPE_RESOURCE);

                // Group strokes list begin
                serializer.startTag(NAMESPACE_WILL, TAG_ELEMENTS);
                serializer.startTag(NAMESPACE_RDF, TAG_BAG);

                List<StrokeRange> strokeRanges = metadataMap.get(metadata);
                for (StrokeRange strokeRange : strokeRanges) {
                    // Group strokes range begin
                    serializer.startTag(NAMESPACE_RDF, TAG_LI);
                    serializer.attribute(NAMESPACE_RDF, ATTRIBUTE_PARSETYPE, PARSE_TYPE_RESOURCE);
                    serializer.startTag(NAMESPACE_WILL, TAG_RANGE);
                    // A range 4 to 6 is written as from element(/1/4) and to element(/1/6);
                    // Locale.US keeps the digits ASCII so RANGE_PATTERN can read them back.
                    serializer.attribute(NAMESPACE_WILL, ATTRIBUTE_FROM,
                            String.format(Locale.US, RANGE_FORMAT, strokeRange.from));
                    serializer.attribute(NAMESPACE_WILL, ATTRIBUTE_TO,
                            String.format(Locale.US, RANGE_FORMAT, strokeRange.to));
                    serializer.endTag(NAMESPACE_WILL, TAG_RANGE);
                    // Group strokes range end
                    serializer.endTag(NAMESPACE_RDF, TAG_LI);
                }

                serializer.endTag(NAMESPACE_RDF, TAG_BAG);
                // Group strokes list end
                serializer.endTag(NAMESPACE_WILL, TAG_ELEMENTS);

                // Group metadata begin
                serializer.startTag(NAMESPACE_WILL, TAG_EXTENSIONS);
                serializer.attribute(NAMESPACE_RDF, ATTRIBUTE_PARSETYPE, PARSE_TYPE_RESOURCE);
                // Only the creator is written, so the pen id affects grouping but never reaches
                // the packet.
                serializer.startTag(NAMESPACE_DC, TAG_CREATOR);
                serializer.startTag(NAMESPACE_RDF, TAG_SEQ);

                // A null creator leaves rdf:Seq empty; on reading, such a group yields no metadata
                // and its ranges are ignored.
                if (metadata.getCreator() != null) {
                    serializer.startTag(NAMESPACE_RDF, TAG_LI);
                    serializer.text(metadata.getCreator());
                    serializer.endTag(NAMESPACE_RDF, TAG_LI);
                }

                // Group metadata end
                serializer.endTag(NAMESPACE_RDF, TAG_SEQ);
                serializer.endTag(NAMESPACE_DC, TAG_CREATOR);
                serializer.endTag(NAMESPACE_WILL, TAG_EXTENSIONS);

                // Group of one range or more strokes end
                serializer.endTag(NAMESPACE_RDF, TAG_LI);
            }

            serializer.endTag(NAMESPACE_RDF, TAG_BAG);
            // Groups end
            serializer.endTag(NAMESPACE_WILL, TAG_GROUPLIST);

            serializer.endTag(NAMESPACE_RDF, TAG_DESCRIPTION);
            serializer.endTag(NAMESPACE_RDF, TAG_RDF);
            serializer.endTag(NAMESPACE_ADOBE_META, TAG_XMPMETA);

            // Add padding
            for (int i = 0, cnt = PADDING_SIZE / PADDING_LINE_LENGTH; i < cnt; ++i) {
                serializer.text(PADDING_LINE, 0, PADDING_LINE.length);
            }
            // 2048 % 100 + 1 = 49, so the last 49 chars of PADDING_LINE are written: 48 spaces and
            // the newline. That makes 2069 padding chars in total.
            int remainder = PADDING_SIZE % PADDING_LINE_LENGTH + 1;
            serializer.text(PADDING_LINE, PADDING_LINE.length - remainder, remainder);
            // Padding end

            serializer.processingInstruction(XMP_PROCESSING_INSTRUCTION_END);
            // The stream is flushed here but not closed, so the caller still owns it.
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            throw new StrokeMetadataSerializationException(e);
        }
        
        return true;
    }
    
    /**
     * Walks the strokes once and turns each run of consecutive equal metadata into a range. For
     * metadata A, A, null, A, B, it yields A with ranges 1 to 2 and 4 to 4, and B with 5 to 5.
     */
    private Map<StrokeMetadata, List<StrokeRange>> getMetadataRanges() {
        StrokeMetadata lastMetadata = null;
        StrokeMetadata strokeMetadata = null;
        int rangeStart = 0;
        int rangeEnd = 0;
        
        Map<StrokeMetadata, List<StrokeRange>> result = new HashMap<StrokeMetadata, List<StrokeRange>>();
        
        // Ranges are 1-based stroke positions
        for (int i = 0; i < strokes.size(); ++i) {
            IStroke stroke = strokes.get(i);
            strokeMetadata = stroke.getMetadata();
            
            if (strokeMetadata == null) {
                // A stroke without metadata closes any open run and is itself in no range.
                addLastMetadataIfValid(result, lastMetadata, rangeStart, rangeEnd);
            } else if (strokeMetadata.equals(lastMetadata)) {
                // Same metadata as the previous stroke, so the current run grows by one position.
                rangeEnd++;
            } else {
                // Different metadata closes the previous run, if any, and opens a new one at the
                // 1-based position i + 1.
                addLastMetadataIfValid(result, lastMetadata, rangeStart, rangeEnd);
                rangeEnd = i + 1;
                rangeStart = i + 1;
            }
            
            lastMetadata = strokeMetadata;
        }
        
        // Closes the run still open after the last stroke.
        addLastMetadataIfValid(result, lastMetadata, rangeStart, rangeEnd);
        
        return result;
    }
    
    /**
     * Ignores a null key, so closing a run is harmless when none is open. Equal metadata seen in
     * separate runs collects several ranges in stroke order.
     */
    private void addLastMetadataIfValid(Map<StrokeMetadata, List<StrokeRange>> result, StrokeMetadata lastMetadata, int rangeStart, int rangeEnd) {
        if (lastMetadata == null) {
            return;
        }
        
        if (result.containsKey(lastMetadata)) {
            result.get(lastMetadata).add(new StrokeRange(rangeStart, rangeEnd));
        } else {
            List<StrokeRange> ranges = new LinkedList<StrokeRange>();
            ranges.add(new StrokeRange(rangeStart, rangeEnd));
            result.put(lastMetadata, ranges);
        }
    }

    /**
     * strokes must be set first, since the ranges read are checked against and applied to that
     * list. Bytes before the xpacket header are skipped by the pattern search.
     */
    public void readMetadata(InputStream stream) throws StrokeMetadataSerializationException {
        try {
            boolean match = BitUtils.findBytePattern(HEADER_PATTERN, stream);
            if (!match) {
                throw new StrokeMetadataSerializationException("Invalid processing instruction");
            }

            int read = -1;
            // After the header bytes, the next byte must be the quote that opens the begin value,
            // either single or double.
            if (((read = stream.read()) != '\'') && (read != '\"')) {
                throw new StrokeMetadataSerializationException("Invalid processing instruction");
            }

            // The byte order mark must follow in UTF-8 form; any other encoding is rejected, and
            // the exception is wrapped by the catch below.
            match = BitUtils.findBytePattern(HEADER_BEGIN_VALUE_UTF_8, stream);
            if (!match) {
                throw new UnsupportedEncodingException("Only UTF-8 supported!");
            }

            // Skip to the end of the processing instruction
            do {
                // Reads past the rest of the processing instruction; it also stops at end of
                // stream (-1) or on a zero byte.
                read = stream.read();
            } while (!((read <= 0) || (read == '>')));

            XmlPullParser parser = getParser();
            // The parser starts on the bytes right after the xpacket instruction, so its first tag
            // must be x:xmpmeta.
            parser.setInput(stream, XMP_ENCODING);
            eventType = parser.nextTag();
            tagName = parser.getName();
            namespace = parser.getNamespace();

            if (eventType != XmlPullParser.START_TAG || !tagName.equalsIgnoreCase(TAG_XMPMETA) || !namespace.equalsIgnoreCase(NAMESPACE_ADOBE_META)) {
                throw new StrokeMetadataSerializationException("Missing xmpmeta tag!");
            }

            eventType = parser.nextTag();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagName = parser.getName();
                namespace = parser.getNamespace();

                // Only the first rdf:Description is parsed. If the document ends without one, the
                // method returns with no stroke changed.
                if (eventType == XmlPullParser.START_TAG && tagName.equals(TAG_DESCRIPTION) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
                    parseDescription();
                    return;
                }

                eventType = parser.nextTag();
            }
        } catch (StrokeMetadataSerializationException e) {
            throw e;
        } catch (Exception e) {
            throw new StrokeMetadataSerializationException(e);
        }
    }

    /**
     * Scans from inside rdf:Description until its end tag. It tracks whether the cursor is inside
     * will:GroupList and its rdf:Bag, and hands each resource list item there to
     * parseWillGroupListElement.
     */
    private void parseDescription() throws XmlPullParserException, IOException, StrokeMetadataSerializationException {
        XmlPullParser parser = getParser();

        eventType = parser.nextTag();
        boolean inGroupList = false;
        boolean inGroupListBag = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            tagName = parser.getName();
            namespace = parser.getNamespace();

            if (eventType == XmlPullParser.START_TAG) {
                if (tagName.equalsIgnoreCase(TAG_GROUPLIST) && namespace.equalsIgnoreCase(NAMESPACE_WILL)) {
                    inGroupList = true;
                } else if (inGroupList && tagName.equalsIgnoreCase(TAG_BAG) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
                    inGroupListBag = true;
                } else if (inGroupListBag && isAtResourceListItemTag()) {
                    // The helper consumes the whole group item and returns with the parser on that
                    // item's closing rdf:li, so the next() below moves past it.
                    parseWillGroupListElement();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (tagName.equalsIgnoreCase(TAG_GROUPLIST) && namespace.equalsIgnoreCase(NAMESPACE_WILL)) {
                    inGroupList = false;
                } else if (tagName.equalsIgnoreCase(TAG_BAG) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
                    // Any closing rdf:Bag ends the group bag state; the nested bags inside groups
                    // are consumed by the helper and never reach here.
                    inGroupListBag = false;
                } else if (tagName.equals(TAG_DESCRIPTION) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
                    return;
                }
            }

            // next() rather than nextTag(), so text and other events also pass through this loop;
            // they are ignored because only tag events are examined.
            eventType = parser.next();
        }
    }

    /**
     * Parses one group item. will:Elements and will:Extensions must be siblings, the Elements bag
     * may not nest, range items may not nest, and will:Range must sit inside a resource rdf:li.
     * The loop ends at the rdf:li that closes the group, and the collected ranges then get the
     * group's creator.
     */
    private void parseWillGroupListElement() throws XmlPullParserException, IOException, StrokeMetadataSerializationException {
        XmlPullParser parser = getParser();

        eventType = parser.nextTag();
        boolean inElements = false;
        boolean inExtensions = false;
        boolean inBag = false;
        boolean inLi = false;

        List<StrokeRange> strokeRanges = new LinkedList<StrokeRange>();
        StrokeMetadata metadata = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            tagName = parser.getName();
            namespace = parser.getNamespace();

            if (eventType == XmlPullParser.START_TAG) {
                if (tagName.equals(TAG_ELEMENTS) && namespace.equalsIgnoreCase(NAMESPACE_WILL)) {
                    inElements = true;
                    if (inExtensions) {
                        throw new StrokeMetadataSerializationException("Schema violation!!!");
                    }
                } else if (tagName.equals(TAG_EXTENSIONS) && namespace.equalsIgnoreCase(NAMESPACE_WILL)) {
                    inExtensions = true;
                    if (inElements) {
                        throw new StrokeMetadataSerializationException("Schema violation!!!");
                    }
                } else if (inElements) {
                    if (tagName.equals(TAG_BAG) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
                        if (inBag) {
                            throw new StrokeMetadataSerializationException("Schema violation!!!");
                        }

                        inBag = true;
                    } else if (isAtResourceListItemTag()) {
                        if (inLi) {
                            throw new StrokeMetadataSerializationException("Schema violation!!!");
                        }

                        inLi = true;
                    } else if (tagName.equalsIgnoreCase(TAG_RANGE) && namespace.equalsIgnoreCase(NAMESPACE_WILL)) {
                        if (!inLi) {
                            throw new StrokeMetadataSerializationException("Schema violation!!!");
                        }
                        StrokeRange range = parseRangeTag();
                        if (range != null) {
                            strokeRanges.add(range);
                        }
                    }
                } else if (inExtensions && tagName.equalsIgnoreCase(TAG_CREATOR) && namespace.equalsIgnoreCase(NAMESPACE_DC)) {
                    // The creator helper consumes through the closing rdf:Seq; an empty sequence
                    // gives null, leaving the group without metadata.
                    String creators = parseCreatorTag();
                    if (creators != null) {
                        metadata = new StrokeMetadata();
                        metadata.setCreator(creators);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (tagName.equals(TAG_ELEMENTS) && namespace.equalsIgnoreCase(NAMESPACE_WILL)) {
                    inElements = false;
                } else if (tagName.equals(TAG_EXTENSIONS) && namespace.equalsIgnoreCase(NAMESPACE_WILL)) {
                    inExtensions = false;
                } else if (tagName.equals(TAG_BAG) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
                    inBag = false;
                } else if (tagName.equals(TAG_LI) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
                    inLi = false;
                    if (!inElements && !inExtensions) {
                        // An rdf:li closing outside both Elements and Extensions is the group item
                        // itself, so the group is complete.
                        break;
                    }
                }
            }

            eventType = parser.nextTag();
        }

        // Without a creator the ranges are discarded and no stroke changes. Read metadata carries
        // only the creator, so the pen id stays at its default of 0.
        if (metadata != null) {
            for (StrokeRange range : strokeRanges) {
                // Every range is checked before any stroke is changed, so a bad range leaves this
                // group wholly unapplied; groups applied earlier stay applied.
                if (range.from < 1 || range.to > strokes.size()) {
                    throw new StrokeMetadataSerializationException("Schema violation invalid range: from " + range.from + " to " + range.to);
                }
            }
            for (StrokeRange range : strokeRanges) {
                // Converts the 1-based inclusive range to 0-based indices: from 2 to 4 touches
                // indices 1, 2 and 3. A range whose from exceeds its to touches nothing.
                for (int i = range.from - 1; i < range.to; ++i) {
                    // Each stroke gets its own copy. A later group covering the same stroke
                    // replaces the earlier value.
                    strokes.get(i).setMetadata(new StrokeMetadata(metadata));
                }
            }
        }
    }

    /**
     * True for an rdf:li whose rdf:parseType is Resource, ignoring case; it reads the shared
     * tagName and namespace fields, which must already describe the current start tag.
     */
    private boolean isAtResourceListItemTag() {
        if (tagName.equalsIgnoreCase(TAG_LI) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
            String value = getParser().getAttributeValue(NAMESPACE_RDF, ATTRIBUTE_PARSETYPE);
            if (value != null) {
                if (value.equalsIgnoreCase(PARSE_TYPE_RESOURCE)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the stroke numbers from the will:from and will:to attributes. A missing or malformed
     * value, or a value of 0, throws a RuntimeException that readMetadata wraps.
     */
    private StrokeRange parseRangeTag() {
        int from = 0;
        int to = 0;
        Matcher matcher = null;
        String value;

        value = getParser().getAttributeValue(NAMESPACE_WILL, ATTRIBUTE_FROM);
        if (value != null) {
            matcher = RANGE_PATTERN.matcher(value);
            if (matcher.matches()) {
                // Digits too long for an int make parseInt throw NumberFormatException, which is
                // also wrapped by readMetadata.
                from = Integer.parseInt(matcher.group(1));
            }
        }

        value = getParser().getAttributeValue(NAMESPACE_WILL, ATTRIBUTE_TO);
        if (value != null) {
            matcher = RANGE_PATTERN.matcher(value);
            if (matcher.matches()) {
                to = Integer.parseInt(matcher.group(1));
            }
        }

        if (from != 0 && to != 0) {
            return new StrokeRange(from, to);
        }

        throw new RuntimeException("Schema violation invalid range: from " + from + " to " + to);
    }


    /**
     * Expects rdf:Seq as the next tag and joins the text of its rdf:li items with a comma and a
     * space. Items A and B give A, B, and an empty sequence gives null.
     */
    private String parseCreatorTag() throws XmlPullParserException, IOException {
        XmlPullParser parser = getParser();
        eventType = parser.nextTag();
        StringBuilder result = new StringBuilder();

        tagName = parser.getName();
        namespace = parser.getNamespace();
        if (!tagName.equalsIgnoreCase(TAG_SEQ) || !namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
            throw new RuntimeException("Schema violation");
        }

        eventType = parser.nextTag();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            tagName = parser.getName();
            namespace = parser.getNamespace();

            if (eventType == XmlPullParser.START_TAG) {
                if (tagName.equals(TAG_LI) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
                    // nextText leaves the parser on the closing rdf:li, so the current event is
                    // reread and the loop skips its own nextTag for this step.
                    String contents = parser.nextText();
                    if (result.length() > 0) {
                        result.append(", ");
                    }
                    result.append(contents);
                    eventType = parser.getEventType();
                    continue;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // The closing rdf:Seq ends the list, leaving the caller to see the closing
                // dc:creator next.
                if (tagName.equalsIgnoreCase(TAG_SEQ) && namespace.equalsIgnoreCase(NAMESPACE_RDF)) {
                    break;
                }
            }
            eventType = parser.nextTag();
        }
        return result.length() > 0 ? result.toString() : null;
    }
}
