/*
 * Decodes compressed resource data. uncompress sends each entry either to entry.decompress or to
 * old. old decodes a back-reference scheme: a 3-byte big-endian output size at offsets 2 to 4,
 * then a stream of control bytes. Each control byte gives a count of literal bytes to copy from
 * the input, followed in most forms by a run copied from earlier output. The write position lives
 * in a one-element array, so CopyPlainText and CopyCompressedText can both advance it.
 */
package MELLAVO;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class Compression {

    public static byte[] uncompress(IndexEntry entry){
        // zlib entries (0x5A42) are inflated by decompress, the other compressed ones use the old scheme
        if(entry.isCompressed && (entry.getCompressedAndUnknown2()&0xFFFF) != 0x5A42)
            return old(entry.getUncompressed());
        else
            return entry.decompress();
    }

    public static byte[] old(byte[] arr){

        System.out.println("Old");

        ByteBuffer buffer = ByteBuffer.wrap(arr);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] sizeArray = new byte[4];
        buffer.position(2);
        // Bytes 2, 3 and 4 land in sizeArray[2], [1] and [0], and sizeArray[3] stays zero, so
        // getIntFromByteArray reads them big-endian: 01 02 03 gives 0x010203 = 66051. Control
        // bytes start at offset 5.
        for(int i=2;i>=0;i--){
            sizeArray[i]=buffer.get();
        }

        byte[] data = new byte[getIntFromByteArray(sizeArray)];
        int[] position = new int[1];

        while(position[0]<data.length){
            // Running out of input ends decoding; output bytes not yet written stay zero.
            if(!buffer.hasRemaining()){
                position[0]=data.length;
                continue;
            }

            int control = buffer.get()&0xFF;

            // Two-byte form: 0 to 3 literals, a copy of 3 to 10 bytes and an offset up to 1024.
            // Example: 0x25 then 0x10 gives 1 literal, a copy of 4, and an offset of 0x100 + 0x10
            // + 1 = 273.
            if(control<=0x7F){
                byte next1 = buffer.get();
                int numPlainText = control&3;
                int numToCopy = ((control&0x1c)>> 2) + 3;

                int copyOffest = ((control&0x60)<<3)+(next1&0xFF)+1;

                CopyPlainText(buffer,data,numPlainText,position);
                CopyCompressedText(buffer,data,numToCopy,position,copyOffest);

            }else if(control<=0xBF && control>0x7F){
                // Three-byte form: the literal count sits in the top 2 bits of next1, the copy is
                // 4 to 67 bytes and the offset goes up to 16384.
                byte next1 = buffer.get();
                byte next2 = buffer.get();

                int numPlainText = ((next1&0xc0)>>6)&3;
                int numToCopy = (control&0x3f)+4;

                int copyOffest = ((next1&0x3f)<<8)+(next2&0xFF)+1;

                CopyPlainText(buffer,data,numPlainText,position);
                CopyCompressedText(buffer,data,numToCopy,position,copyOffest);
            }else if(control<=0xDF && control>0xBF){
                // Four-byte form: a copy length of 5 to 1028 and an offset up to 131072.
                byte next1 = buffer.get();
                byte next2 = buffer.get();
                byte next3 = buffer.get();

                int numPlainText = control&3;
                int numToCopy = ((control&0xc)<<6)+(next3&0xFF)+5;

                int copyOffest = ((control&0x10)<<12)+((next1&0xFF)<<8)+(next2&0xFF)+1;

                CopyPlainText(buffer,data,numPlainText,position);
                CopyCompressedText(buffer,data,numToCopy,position,copyOffest);
            }else if(control<=0xFB && control>0xDF){
                // Literal-only forms: 0xE0 to 0xFB copy 4 to 112 bytes in steps of 4, and 0xFC to
                // 0xFF copy 0 to 3.
                int numPlainText = ((control&0x1f)<<2)+4;

                CopyPlainText(buffer,data,numPlainText,position);
            }else if(control<=0xFF && control>0xFB){
                int numPlainText = control&3;

                CopyPlainText(buffer,data,numPlainText,position);
            }
        }
        return data;
    }

    /**
     * Stops at the end of the output; if the input runs out first, the position still advances and
     * leaves zeros.
     */
    private static void CopyPlainText(ByteBuffer buffer, byte[] data, int numPlainText, int position[]){
        for(int i=0; i<numPlainText; i++){
            if(position[0]>=data.length)
                return;
            if(buffer.hasRemaining())
                data[position[0]]= buffer.get();

            position[0]++;
        }
    }

    /**
     * Reads byte by byte from output already written, so an offset shorter than the length repeats
     * data: offset 1 with length 4 writes the last byte four times. Sources before the start of
     * the output are skipped and left zero.
     */
    private static void CopyCompressedText(ByteBuffer buffer,byte[] data,int numToCopy,int position[], int copyOffest){
        int currentPosition=position[0];
        for(int i=0; i<numToCopy; i++){
            if(position[0]>=data.length)
                return;
            int source = (currentPosition-copyOffest)+i;
            if(source>=0)
                data[position[0]]=data[source];
            position[0]++;
        }
    }

    /**
     * Needs exactly 4 bytes or returns 0, and treats arr[0] as least significant. parseInt throws
     * if arr[3] is 0x80 or more; in old, arr[3] is always zero.
     */
    public static int getIntFromByteArray(byte[] arr){
        for(int i=0; i<arr.length;i++){
            System.out.println("I("+(i+1)+"): "+Long.toHexString(arr[i]));
        }

        if(arr.length!=4){
            return 0;
        }

        String part0=hex(arr[0]&0xFF,2);
        String part1=hex(arr[1]&0xFF,2);
        String part2=hex(arr[2]&0xFF,2);
        String part3=hex(arr[3]&0xFF,2);

        String hexString = part3+part2+part1+part0;
        return Integer.parseInt(hexString,16);
    }

    /**
     * Unlike the other hex helpers, returns uppercase digits without a 0x prefix, so the parts can
     * be joined and parsed.
     */
    public static String hex(long l, int len){
        String base = Long.toHexString(l).toUpperCase(Locale.ROOT);
        String paddingString = "";
        if(len - base.length()>0)
            paddingString = "0".repeat(len - base.length());
        base = paddingString + base;
        return base;
    }
}
