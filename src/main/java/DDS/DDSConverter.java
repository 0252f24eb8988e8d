/*
 * Detects DDS byte arrays and turns them into a BufferedImage. getBufferedImage first passes the
 * bytes through convertToDXT, which leaves a file alone unless its header carries the marker byte
 * 0x53 at offset 0x55 and a version byte of 0x31 or 0x35 at 0x57. In that case the block data
 * after the fixed 128-byte header, stored as separate planes, is regrouped into interleaved
 * per-block records by convertDXT1 or convertDXT5. DDSReader then decodes the result into the
 * pixels copied into the image.
 */
package DDS;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class DDSConverter {

    /**
     * Requires at least 128 bytes, the header size every converter here assumes, then checks the
     * four leading signature bytes that the variable names spell out; shorter arrays return false
     * before any index is read.
     */
    public static boolean isDDS(byte[] arr){
        if(arr.length<128)
            return false;

        boolean firstIsD = arr[0]==0x44;
        boolean secondIsD = arr[1]==0x44;
        boolean thirdIsS = arr[2]==0x53;
        boolean fourthIsSpace= arr[3]==0x20;

        return firstIsD && secondIsD && thirdIsS && fourthIsSpace;
    }

    public static BufferedImage getBufferedImage(byte[] arr){
        byte[] dxt = convertToDXT(arr);
        int[] pixels = DDSReader.read(dxt, DDSReader.ARGB, 0);
        int width = DDSReader.getWidth(dxt);
        int height = DDSReader.getHeight(dxt);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The pixel array is read as consecutive rows of width ints, because the scan width passed
        // to setRGB equals the image width.
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }

    /**
     * Rewrites a DDS with an 'S' compression marker into a plain DXT layout.
     * Other files are returned unchanged.
     */
    public static byte[] convertToDXT(byte arr[]){
        // dxt starts zeroed and only the 128-byte header is copied in this loop; the converters
        // fill the rest, and any data byte they do not write stays zero.
        byte[] dxt = new byte[arr.length];

        boolean isSpecial = false;
        byte version = 0;
        for(int i=0; i<arr.length && i<128;i++){
            // Offset 0x55 holds the marker; the copy gets 0x58 in its place, while the marker test
            // uses the original byte.
            if(i==0x55){
                isSpecial= arr[i]==0x53;
                dxt[i]=(byte) 0x58;
            }
            else {
                if (i == 0x57)
                    version=arr[i];

                dxt[i] = arr[i];
            }
        }
        // Files without the marker, or with any other version byte, come back as the same array
        // and the partial copy is dropped.
        if(!isSpecial || (version!=0x31 && version!=0x35)){
            return arr;
        }

        if(version==0x31)
            DDSConverter.convertDXT1(arr,dxt);

        if(version==0x35)
            DDSConverter.convertDXT5(arr,dxt);



        return dxt;
    }

    private static void convertDXT1(byte[] arr, byte[] dxt){
        final int dataOffset = 128;
        final int dataSize = arr.length-dataOffset;
        List<Byte> byteList = new ArrayList<Byte>();

        //Setting offsets
        int colorOffset =dataOffset;

        // Splits the data in half: the first half holds 4-byte colour entries, the second 4-byte
        // index entries. With 16 data bytes, indexOffset is 136 and count is 2, so the output is
        // arr[128..131], arr[136..139], arr[132..135], arr[140..143].
        int indexOffset = colorOffset + (dataSize>>1); // /2

        //Iterating over arr
        int count = (indexOffset-colorOffset)/4;
        for(int i=0;i<count;i++){

            writeWithToArray(arr,byteList,colorOffset,4);
            writeWithToArray(arr,byteList,indexOffset,4);

            //Incrementing for next step
            colorOffset+=4;
            indexOffset+=4;
        }

        //Write data to dxt
        int pos=0;
        // Writes the interleaved bytes back from offset 128; if dataSize is not a multiple of 8,
        // the unmatched tail is never appended and those output bytes stay zero.
        for(int i=dataOffset; i<arr.length; i++){
            if(pos<byteList.size()){
                dxt[i]=byteList.get(pos);
                pos++;
            }
        }

    }

    private static void convertDXT3(byte[] arr, byte[] dxt){
        final int dataOffset = 128;
        final int dataSize = arr.length-dataOffset;
        List<Byte> byteList = new ArrayList<Byte>();

        //Setting offsets
        int alphaOffset=dataOffset;
        int colorOffset =alphaOffset + (dataSize>>1); // /2
        int indexOffset = colorOffset + (dataSize>>2); // /4

        //Iterating over arr
        int count = (indexOffset-colorOffset)/4;
        for(int i=0;i<count;i++){

            writeWithToArray(arr,byteList,colorOffset,4);
            writeWithToArray(arr,byteList,indexOffset,4);

            //Incrementing for next step
            colorOffset+=4;
            indexOffset+=4;
        }

        //Write data to dxt
        int pos=0;
        for(int i=dataOffset; i<arr.length; i++){
            if(pos<byteList.size()){
                dxt[i]=byteList.get(pos);
                pos++;
            }
        }

    }

    private static void convertDXT5(byte[] arr, byte[] dxt){
        final int dataOffset = 128;
        final int dataSize = arr.length-dataOffset;
        List<Byte> byteList = new ArrayList<Byte>();

        //Setting offsets
        int alphaOffset=dataOffset;
        // Four planes per 16-byte block: 2 alpha bytes (1/8 of the data), 4 colour bytes (1/4), 6
        // alpha index bytes (6/16, computed as (6*dataSize)>>4 because * binds tighter than >>)
        // and 4 colour index bytes in the rest. For 32 data bytes the offsets are 128, 132, 140
        // and 152, and count is 2.
        int colorOffset =alphaOffset + (dataSize>>3); // 1/8
        int alphaIndexOffset = colorOffset + (dataSize>>2); // 1/4
        int indexOffset = alphaIndexOffset + (6*dataSize>>4); // /16 * 6

        //Iterating over arr
        int count = (colorOffset-alphaOffset)/2;
        // Each pass emits one block in the order alpha, alpha indices, colour, colour indices;
        // block 0 for 32 data bytes is arr[128..129], arr[140..145], arr[132..135], arr[152..155].
        for(int i=0;i<count;i++){
            writeWithToArray(arr,byteList,alphaOffset,2);
            writeWithToArray(arr,byteList,alphaIndexOffset,6);
            writeWithToArray(arr,byteList,colorOffset,4);
            writeWithToArray(arr,byteList,indexOffset,4);

            //Incrementing for next step
            alphaOffset+=2;
            alphaIndexOffset+=6;
            colorOffset+=4;
            indexOffset+=4;
        }

        //Write data to dxt
        int pos=0;
        for(int i=dataOffset; i<arr.length; i++){
            if(pos<byteList.size()){
                dxt[i]=byteList.get(pos);
                pos++;
            }
        }

    }

    /**
     * Appends up to length bytes starting at offset and stops early at the end of base, so a slice
     * that runs past the array adds only the bytes that exist.
     */
    private static void writeWithToArray(byte[] base, List<Byte> destination, int offset, int length){
        for(int i=offset; i<(offset+length) && i<base.length;i++){
            destination.add(base[i]);
        }
    }
}
