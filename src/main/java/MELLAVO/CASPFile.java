/*
 * Parses a little-endian byte record passed to the constructor into a version, name, property id,
 * flag pairs, body information and a list of TGI strings. calculateData reads the version, then
 * oneForAll walks the fields in order, skipping blocks whose size depends on the version, and
 * finally jumps to the stored TGI offset. Any exception prints a message and sets error; fields
 * read before the failure keep their values and later ones stay at their defaults. The parsed
 * values are exposed through getters, toString and getJson.
 */
package MELLAVO;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CASPFile {

    private byte[] arr;
    private long version;
    /**
     * Holds the value read from the record plus 8, so oneForAll can use it directly as an absolute
     * buffer position.
     */
    private long tgiOffset;

    private long presetCount;
    private String name;
    private long propID;

    private long auralMaterialHash;

    //Flags
    private int parameterFlags;
    private long parameterFlags2;
    private long excludePartFlags;
    private long excludePartFlags2;
    private long excludeModifierRegionFlags;
    private Pair[] flagList;

    //Other
    private long deprecatedPrice;
    private long partTitleKey;
    private long partDescriptionKey;
    private long creationDescriptionKey;

    private int uniqueTextureSpace;

    //Skin information
    private long bodyType;
    private long bodySubType;
    private long ageGender;
    private long species;


    /**
     * Each entry is three uppercase hex groups of 8, 8 and 16 digits joined by hyphens.
     */
    private String TGIList[];
    private boolean error = false;

    public CASPFile(byte[] arr){
        this.arr=arr;
        calculateData();
    }


    public void calculateData(){
        try {
            ByteBuffer buf = ByteBuffer.wrap(arr);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            version = buf.getInt()&0xffffffffL;



            // The inner try lets a failure after the version has been read be reported together
            // with that version.
            try {
                oneForAll(buf);
            }catch (Exception ex){
                System.out.println("ERROR WHILE READING VERSION: "+version);
                error=true;
            }
        }catch (Exception ex){
            System.out.println("Error with Version: "+hex(version,2));
            error=true;
        }
    }


    /**
     * Reads the name as a LEB128-prefixed string; if that fails,
     * collects two-byte characters from the buffer instead.
     * @param buf ByteBuffer
     */
    private void handelName(ByteBuffer buf){
        // Remembered so the fallback can restart from where the length prefix began.
        int startPos=buf.position();

        try{
            //Try reading the length as LEB128
            int length = readUnsignedLeb128(buf);
            byte[] nameBytes = new byte[length];
            buf.get(nameBytes,0,length);
            name=new String(nameBytes);
        }catch (Exception ex){
            System.out.println("Error");

            // Fallback: skip one byte, and if the next byte is zero step back, so that zero byte
            // opens the first character pair.
            buf.position(startPos);

            //Search name
            buf.get();
            byte nextByte2 = buf.get();
            if(nextByte2==(byte)0x00){
                buf.position(buf.position()-1);
            }

            List<Byte> nameList = new ArrayList<>();

            boolean search = true;
            // Consumes pairs whose first byte is zero and whose second byte is non-zero and found
            // in usedChars once trim strips the leading zero char; the first pair that fails is
            // pushed back. Scanning also stops within 100 bytes of the limit. Example: from the
            // loop's start, 00 41 00 42 01 00 yields "AB".
            while(search && buf.position()<buf.limit()-100){
                byte[] pair = new byte[2];
                pair[0]=buf.get();
                pair[1]=buf.get();
                String pairText = new String(pair);
                String usedChars = "ABCDEFGAHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_-:.[] /";

                boolean isFound=usedChars.indexOf(pairText.trim())!=-1;
                if(pair[0]==(byte)0x00 && pair[1]!=(byte)0x00 && isFound){
                    nameList.add(pair[0]);
                    nameList.add(pair[1]);
                }else{
                    buf.position(buf.position()-2);
                    search=false;
                }


            }

            Byte[] boxed = nameList.toArray(new Byte[0]);
            byte[] bytes = new byte[boxed.length];
            for (int i = 0; i < boxed.length; i++) {
                bytes[i] = boxed[i];
            }

            // The collected pairs are decoded as big-endian UTF-16 code units.
            name=new String(bytes, StandardCharsets.UTF_16BE);


        }

    }


    /**
     * Reads the fields from top to bottom, skipping version-specific parts.
     * @param buf ByteBuffer
     */
    private void oneForAll(ByteBuffer buf){
        tgiOffset=(buf.getInt()&0xffffffffL)+8;
        presetCount=buf.getInt()&0xffffffffL;

        //Read Name
        handelName(buf);

        // An int and a short, 6 bytes in all, are consumed without being stored.
        buf.getInt();
        buf.getShort();

        propID=buf.getInt()&0xffffffffL;

        auralMaterialHash=buf.getInt()&0xffffffffL;
        // Versions 33 to 36, 38 and 39 match none of these four branches and skip nothing here.
        if(version>=41L){
            //Skipping 26 Bytes
            buf.position(buf.position()+1+1+8*3);
        }

        if(version==40L){
            //Skipping 18 bytes
            buf.position(buf.position()+1+1+8*2);
        }

        if(version==37L){
            //Skipping 17 bytes
            buf.position(buf.position()+1+8*2);
        }

        if(version<=32L){
            //Skipping 13 bytes
            buf.position(buf.position()+13);
        }

        //Read Flags
        int flagsCount = buf.getInt()&0xff;
        // The count was read as 4 bytes with only the low byte kept. Each flag takes 4 bytes, or 6
        // from version 33 on, where a trailing short is discarded.
        flagList = new Pair[flagsCount];
        for(int i=0; i<flagsCount; i++){
            Pair pair = new Pair();
            pair.tag=buf.getShort()&0xffff;
            pair.value=buf.getShort()&0xffff;

            flagList[i]=pair;

            if(version>=33L){
                //Additional short
                buf.getShort();
            }
        }

        // Every version matches exactly one of these two skips.
        if(version>=43L){
            //Skip: 17 Bytes -> 4,4,4,4,1
            buf.position(buf.position()+4+4+4+4+1);
        }

        if(version<=42L){
            //Skip: 13 Bytes -> 4,4,4,1
            buf.position(buf.position()+4+4+4+1);
        }

        //Read Skin information
        bodyType=buf.getInt();
        // These ints, like bodyType, are not masked, so a value with the top bit set becomes a
        // negative long and hex prints it with 16 digits.
        bodySubType=buf.getInt();
        ageGender=buf.getInt();

        //Reading from TGI offset
        buf.position((int)tgiOffset);
        // The TGI block is located by the absolute offset, not by where the reads above stopped;
        // its count is one unsigned byte, 0 to 255.
        short tgiCount = (short) (buf.get()&0xff);
        TGIList=new String[tgiCount];
        for(int i=0; i<tgiCount; i++){
            // Each entry is 16 bytes read as a long and then two ints, and the string lists them
            // in reverse read order: last int, first int, then the long.
            long thirdPart = buf.getLong();
            long secondPart = buf.getInt()&0xffffffffL;
            long firstPart = buf.getInt()&0xffffffffL;
            String tgi = hex(firstPart,8)+"-"+hex(secondPart,8)+"-"+hex(thirdPart,16);
            TGIList[i]=tgi;
        }
    }

    @Override
    public String toString() {
        String prop = System.getProperty("line.separator");

        return "Version: "+hex(version,8)+prop+
                "Name: "+name+prop+
                "PropertyID: "+hex(propID,8)+prop+
                flagListString()+prop+
                "BodyType: "+hex(bodyType,8)+prop+
                "BodySubType: "+hex(bodySubType,8)+prop+
                "AgeGender: "+hex(ageGender,8)+prop;
    }

    private String flagListString(){
        if(flagList==null)
            return "";
        try{
            StringBuilder sb = new StringBuilder();
            // Indices are padded to two hex digits without a 0x prefix, while tags and values use
            // hex with four digits; any exception yields the fixed error text instead.
            sb.append("--- FlagList: CASFlagList (").append(hex(flagList.length,2)).append(") ---");

            for(int i=0; i<flagList.length; i++){
                Pair p = flagList[i];

                sb.append(System.getProperty("line.separator"));
                String base = Long.toHexString(i).toUpperCase(Locale.ROOT);
                String paddingString = "";
                if(2 - base.length()>0)
                    paddingString = "0".repeat(2 - base.length());
                base = paddingString + base;

                sb.append("  ").append("[").append(base).append("]: ").append("CompoundTag: ");
                sb.append(hex(p.tag,4)).append(" -> ");
                sb.append(hex(p.value,4));
            }
            sb.append(System.getProperty("line.separator"));
            sb.append("---");

            return sb.toString();
        }catch (Exception ex){
            return "ERROR IN FLAGLIST!";
        }

    }


    /**
     * Pads to at least len uppercase digits and prefixes 0x; longer values are never cut, so
     * hex(0x2A, 8) is "0x0000002A" and a negative long always shows 16 digits.
     */
    private String hex(long l, int len){
        String base = Long.toHexString(l).toUpperCase(Locale.ROOT);
        String paddingString = "";
        if(len - base.length()>0)
            paddingString = "0".repeat(len - base.length());
        base = paddingString + base;
        return "0x"+base;
    }

    /**
     * Returns null on any exception, which includes a flagList that is still null because parsing
     * stopped before the flags.
     */
    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bodytype", bodyType);
            jsonObject.put("subbodytype", bodySubType);
            jsonObject.put("agegender", ageGender);
            JSONArray jsonArray = new JSONArray();

            for(Pair pair:flagList){

                JSONObject flags = new JSONObject();
                flags.put("tag",pair.tag);
                flags.put("value", pair.value);

                jsonArray.put(flags);
            }

            jsonObject.put("casFlags",jsonArray);

            return jsonObject;
        }catch (Exception ex){
            return null;
        }
    }


    /**
     * A non-static inner class, so each Pair belongs to a CASPFile instance; tag and value hold
     * unsigned 16-bit numbers.
     */
    public class Pair{
        public long tag,value;
    }

    public long getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public long getPropID() {
        return propID;
    }

    public Pair[] getFlagList() {
        return flagList;
    }

    public boolean isError() {
        return error;
    }

    /**
     * A newly allocated ByteBuffer is big-endian, so the bytes {0x01, 0x02} give 258; the result
     * is a signed short, and more than two bytes overflow the buffer.
     */
    public long bytesToInt(byte[] bytes){
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(bytes);
        buffer.flip();

        return buffer.getShort();
    }

    /**
     * Decodes up to five 7-bit groups, lowest first; if the fifth byte still has its high bit set,
     * it throws. Example: 0x85 0x01 gives 5 + (1 << 7) = 133.
     */
    public static int readUnsignedLeb128(ByteBuffer in) throws Exception {
        int result = 0;
        int count=0;
        int cur;
        do {
            cur = in.get()&0xff;
            result |= (cur & 0x7f) << (count * 7);
            count++;
        } while (((cur & 0x80) == 0x80) && count < 5);
        if ((cur & 0x80) == 0x80) {
            throw new Exception("invalid LEB128 sequence");
        }
        return result;
    }

    public long getAgeGender() {
        return ageGender;
    }

    public long getBodyType() {
        return bodyType;
    }

    public String[] getTGIList() {
        return TGIList;
    }
}
