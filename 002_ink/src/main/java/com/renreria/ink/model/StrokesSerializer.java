/*
 * Converts a list of strokes to and from a little-endian RIFF container that holds an encoded ink
 * chunk and, optionally, an XMP metadata chunk. serialize encodes every stroke with InkEncoder,
 * writes any metadata to a temporary stream, works out every chunk size first and then fills one
 * exactly sized byte array. deserialize checks the header fields in a fixed order, decodes paths
 * from the ink chunk into strokes made by the supplied factory, and then looks for an XMP chunk in
 * the remaining bytes. The shared metadataSerializer is handed the stroke list with setStrokes
 * before use and given null afterwards in both directions, so calls on one instance must not
 * overlap.
 */
package com.renreria.ink.model;

import com.renreria.ink.serialization.InkDecoder;
import com.renreria.ink.serialization.InkEncoder;
import com.renreria.ink.utils.BitUtils;
import com.renreria.ink.utils.ByteBufferInputStream;
import com.renreria.ink.utils.ByteBufferOutputStream;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * E is read only through IStroke when serializing and is created through a StrokeFactory when
 * deserializing.
 */
public class StrokesSerializer<E extends IStroke> {
    
    /**
     * Thrown when there was a problem deserializing strokes   
     *
     */
    public static class DeserializeException extends Exception {

        private static final long serialVersionUID = 9211913935768088160L;

        public DeserializeException(String e) {
            super(e);
        }
    }
    
    /**
     * Thrown when there was a problem serializing strokes   
     *
     */
    public static class SerializeException extends Exception {

        private static final long serialVersionUID = 5902079108810074840L;

        public SerializeException(String e) {
            super(e);
        }
    }
    
    private static final Logger logger = new Logger(StrokesSerializer.class, true);
    private static final int DEFAULT_DECIMAL_PRECISION = 2;
    private final byte[] WILLRiffFourCC = { 0x52, 0x49, 0x46, 0x46 }; 		//"RIFF"
    private final byte[] WILLFormatFourCC = { 0x57, 0x49, 0x4c, 0x4c };		//"WILL"
    private final byte[] WILLInkChunkFourCC = { 0x69, 0x6e, 0x6b, 0x20 }; 	//"ink "
    private final byte WILLPadding = 0x00; 										//only with zeros
    private final byte [] WILLXMPChunkFourCC = { 0x58, 0x4D, 0x50, 0x20}; 		//"XMP "

    
    /**
     * Passed to encodePath for each stroke; deserialize does not use it.
     */
    private int decimalPrecision;
    
    /**
     * Holds a reference to a stroke list only for the length of a serialize or deserialize call.
     */
    private StrokeMetadataSerializer metadataSerializer;
        
    /**
     * Instantiates a new StrokesSerializer with the given decimalPrecision
     * and the default metadata serializer
     */
    public StrokesSerializer(int decimalPrecision) {
        this.decimalPrecision = decimalPrecision;
        metadataSerializer = StrokeMetadataSerializer.newInstance();
    }

    
    /**
     * Instantiates a new StrokesSerializer with two decimals of precision
     */
    public StrokesSerializer() {
        this(DEFAULT_DECIMAL_PRECISION);
    }
    
    /**
     * Encodes the strokes into a RIFF/WILL file with an ink chunk and, when there is
     * metadata to write, an XMP chunk.
     * @param strokes The strokes list we want to serialize.
     * @return The bytes of the WILL file
     */
    public byte[] serialize(LinkedList<E> strokes) {
        //Ink Chunk

        InkEncoder encoder = new InkEncoder();
        // Colors are converted from ARGB to RGBA for the encoder, and deserialize converts them
        // back.
        for (IStroke stroke : strokes) 
            encoder.encodePath(decimalPrecision, stroke.getPoints(), stroke.getSize(), stroke.getStride(), stroke.getWidth(),
                    Utils.convertIntARGBColorToIntRGBAColor(stroke.getColor()), stroke.getStartValue(), stroke.getEndValue());
        
        ByteBuffer encData = encoder.getEncodedData();
        // The length comes from getEncodedDataSizeInBytes rather than the buffer's limit, and the
        // copy starts at position 0; with no strokes the array is empty and the copy is skipped.
        byte[] bytes = new byte[encoder.getEncodedDataSizeInBytes()];
        if (bytes.length > 0) {
            encData.position(0);
            encData.get(bytes);
        }
        int inkChunkSize = bytes.length;	        
        // Chunks are padded to an even length: 13 data bytes need 1 padding byte and 14 need none.
        // The size field written later holds the unpadded length.
        int inkChunkPaddingSize = inkChunkSize % 2;
        
        //RIFF File               
        int riffFileSize = (WILLFormatFourCC.length +
                            WILLInkChunkFourCC.length + 4 +//Add Int size
                            inkChunkSize + 
                            inkChunkPaddingSize);
        
        
        int metadataChunkSize = 0;
        int metadataChunkPaddingSize = 0;
        
        // The strokes must be set before hasMetadataToWrite, because that check is made against
        // them.
        metadataSerializer.setStrokes(strokes);
        boolean includeMetadata = metadataSerializer.hasMetadataToWrite();
        
        ByteArrayOutputStream metadataOut = null;
        
        if(includeMetadata) {
            try {
                // 10240 is only the starting capacity; the stream grows as needed.
                metadataOut = new ByteArrayOutputStream(10240);
                metadataSerializer.writeMetadata(metadataOut);
                
                metadataChunkSize = metadataOut.size();
               
                metadataChunkPaddingSize = metadataChunkSize % 2;        
                     
                riffFileSize +=(WILLXMPChunkFourCC.length +                                
                                4 +//Add Int size
                                metadataChunkSize +
                                metadataChunkPaddingSize);
                
            } catch (StrokeMetadataSerializer.StrokeMetadataSerializationException e) {
                e.printStackTrace();
                // writeMetadata runs before riffFileSize is enlarged, so on failure the size still
                // excludes the XMP chunk and the file is written without it.
                includeMetadata = false;
            }
        }
        
        
        // All metadata is already in metadataOut by now, so the strokes are released before the
        // byte layout is built.
        metadataSerializer.setStrokes(null); //Shouldn't reference strokes anymore.
        
        // The total is the RIFF id and size field plus riffFileSize; a riffFileSize of 26 gives a
        // 34-byte array.
        byte[] data = new byte[WILLRiffFourCC.length + 4 + riffFileSize]; //Add int length
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(0);
        buffer.put(WILLRiffFourCC);
        buffer.putInt(riffFileSize);
        buffer.put(WILLFormatFourCC);            
        
        //1. Ink Chunk             
        buffer.put(WILLInkChunkFourCC);
        buffer.putInt(inkChunkSize);
        buffer.put(bytes);        
        addPadding(buffer, inkChunkPaddingSize);
      
        
        //2. XMPChunk (optional)        
        if(includeMetadata){
            
            buffer.put(WILLXMPChunkFourCC);
            buffer.putInt(metadataChunkSize);
            
            try {                
                //Adopting a hybrid approach to avoid double writing the contents from the ByteArrayOuputStream to the byte array
                ByteBufferOutputStream bufferOut = new ByteBufferOutputStream(buffer);                                
                // ByteBufferOutputStream writes into buffer at its current position, so the
                // metadata goes straight into data without first being copied out of metadataOut.
                metadataOut.writeTo(bufferOut);                
                addPadding(buffer, metadataChunkPaddingSize);
            } catch (IOException e) {
                logger.e("Failed to add XMP chunk, metadata will not be included in the file.");
                
                //Rollback
                riffFileSize -= (WILLXMPChunkFourCC.length + 4 + metadataChunkSize + metadataChunkPaddingSize);
                // The RIFF size field sits right after the 4-byte RIFF id, so it is rewritten
                // there with the size that leaves out the XMP chunk.
                buffer.position(WILLRiffFourCC.length);
                buffer.putInt(riffFileSize);
                
            }
            
        }
        
        return data;
    }
    
    /**
     * Writes paddingSize zero bytes; the callers pass 0 or 1.
     */
    private void addPadding(ByteBuffer buffer, int paddingSize){
        if (paddingSize > 0) {
            //Add padding if needed
            for(int i = 0; i < paddingSize; i++){
                buffer.put(WILLPadding);
            }
        }
    }
    
    /**
     * Decodes the next path; malformed ink data is an invalid file.
     */
    private boolean decodeNextPath(InkDecoder decoder) throws DeserializeException {
        // Turns the decoder's IllegalArgumentException into the checked DeserializeException, so
        // callers of deserialize handle a single failure type.
        try {
            return decoder.decodeNextPath();
        } catch (IllegalArgumentException e) {
            throw new DeserializeException("Invalid INK chunk data.");
        }
    }

    /**
     * Loads a WILL file into a List of paths 
     * @param bytes The bytes of the WILL file
     * @param strokeFactory The factory used to create the strokes
     * @return The decoded strokes
     * @throws DeserializeException If the file is invalid or incomplete
     */
    public LinkedList<E> deserialize(byte[] bytes, StrokeFactory<E> strokeFactory) throws DeserializeException {
        // Each header field below is read in order, and a BufferUnderflowException from reading
        // past the end is reported as an incomplete file.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        try {
            byte[] riffFourCC = new byte[4];
            buffer.get(riffFourCC);
            if (!BitUtils.compare(riffFourCC, WILLRiffFourCC)) {
                throw new DeserializeException("Invalid RIFF fourCC.");
            } 
        } catch (BufferUnderflowException ex) {
            throw new DeserializeException("Invalid RIFF fourCC. Incomplete file.");
        }

        try {
            int riffFileSize = buffer.getInt(); //riff file size
            // Only rejects files shorter than the declared size; a declared 26 needs at least 34
            // bytes, and extra trailing bytes are accepted.
            if (riffFileSize + WILLRiffFourCC.length + 4 > bytes.length) {
                throw new DeserializeException("Incomplete RIFF file.");
            }
        } catch (BufferUnderflowException ex) {
            throw new DeserializeException("Incomplete RIFF file. Incomplete file.");
        }

        try {
            byte[] formatFourCC = new byte[4];
            buffer.get(formatFourCC);
            if (!BitUtils.compare(formatFourCC, WILLFormatFourCC)) {
                throw new DeserializeException("Invalid WILL fourCC.");
            }
        } catch (BufferUnderflowException ex) {
            throw new DeserializeException("Invalid WILL fourCC. Incomplete file.");
        }

        //Ink Chunk
        try {
            byte[] inkChunkFourCC = new byte[4]; //Ink chunk id
            buffer.get(inkChunkFourCC);
            if (!BitUtils.compare(inkChunkFourCC, WILLInkChunkFourCC)) {
                throw new DeserializeException("Unexpected chunk identifier");
            }
        } catch (BufferUnderflowException ex) {
            throw new DeserializeException("Unexpected chunk identifier. Incomplete file.");
        }
        int inkChunkSize;
        try {
            inkChunkSize = buffer.getInt(); //Ink chunk size
                
            // The chunk must not be negative and must fit in what is left, so the ink range passed
            // on is always inside bytes.
            if(inkChunkSize < 0 || inkChunkSize > buffer.remaining()) {
                throw new DeserializeException("Invalid INK chunk size.");
            }
        } catch (BufferUnderflowException e) {
            throw new DeserializeException("Invalid INK chunk size. Incomplete file.");
        }
        int inkChunkPosition = buffer.position();
        // The decoder gets a buffer covering only the ink chunk's bytes, so decoding cannot run
        // into the XMP data.
        ByteBuffer inputBuffer = Utils.createNativeByteBuffer(bytes, inkChunkPosition, inkChunkSize);
        
        InkDecoder decoder = new InkDecoder(inputBuffer);
        LinkedList<E> result = new LinkedList<E>();
                
        // Loops until the decoder reports no more paths; each pass turns one decoded path into one
        // stroke.
        while (decodeNextPath(decoder)) {
            // The stroke is sized for the decoded points, and gets them below as a buffer of the
            // decoded size, whatever stride it was created with.
            E stroke = strokeFactory.create(decoder.getDecodedPathSize() / decoder.getDecodedPathStride());
            int intRGBAColor = decoder.getDecodedPathIntColor();
            stroke.setColor(Utils.convertIntRGBAColorToIntARGBColor(intRGBAColor));
            stroke.setStride(decoder.getDecodedPathStride());
            stroke.setInterval(decoder.getDecodedPathTs(), decoder.getDecodedPathTf());
            stroke.setWidth(decoder.getDecodedPathWidth());            
            stroke.setPoints(Utils.createNativeFloatBuffer(decoder.getDecodedPathData(), 0, decoder.getDecodedPathSize()), decoder.getDecodedPathSize());
            // Bounds are computed only after the points have been set, because they are derived
            // from them.
            stroke.calculateBounds();
            result.add(stroke);
        }

        // Decoding read from a separate buffer, so the position of this one is moved to just past
        // the unpadded ink data.
        buffer.position(inkChunkPosition + inkChunkSize);
        
        //Check for metadata available
        if(buffer.remaining() > 0) {
            
            try {
                
                // The chunk size is then read with buffer.getInt, so this relies on the stream
                // consuming bytes from buffer's own position.
                ByteBufferInputStream in = new ByteBufferInputStream(buffer);
                boolean xmpChunkFound = BitUtils.findBytePattern(WILLXMPChunkFourCC, in); 
                
                if(xmpChunkFound){
                    
                   try{
                       int metadataChunkSize = buffer.getInt();
                       
                       // A size that does not fit the remaining bytes drops only the metadata; the
                       // decoded strokes are still returned.
                       if(metadataChunkSize > buffer.remaining()){
                           logger.e("Invalid XMP chunk size. Metadata will be ignored.");
                       }else{
                           // readMetadata applies what it reads to the strokes just decoded, so
                           // they have to be set first.
                           metadataSerializer.setStrokes(result);
                           metadataSerializer.readMetadata(in);                      
                       }
                   }catch(BufferUnderflowException e) {
                       logger.e("Invalid XMP chunk size. Incomplete file. Metadata will be ignored.");
                   }   
                }
                
            } catch (IOException e) {
                logger.e("Failed to parse XMP chunk, metadata will be ignored");
                e.printStackTrace();
            } catch (StrokeMetadataSerializer.StrokeMetadataSerializationException e) {
                logger.e("Failed to parse XMP chunk, metadata will be ignored");
                e.printStackTrace();
            }finally{
                // Runs on every path out of the metadata block, including errors, so the
                // serializer never keeps the result list.
                metadataSerializer.setStrokes(null); //Shouldn't reference strokes anymore.
            }            
            
        }
        
        return result;
    }

}
