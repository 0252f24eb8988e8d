/*
 * Parses a little-endian byte record passed to the constructor: fixed header fields, a counted
 * list of 16-byte TGI blocks, pack information whose layout depends on commonBlockVersion, and a
 * counted list of catalog tags. calculateData runs allVersions once and turns any exception into a
 * printed message and the error flag, leaving the fields read so far in place. Results are exposed
 * through getters, toString and getJson.
 */
package MELLAVO;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class COBJFile {
    private final byte[] arr;

    //Version
    private long version;
    private long commonBlockVersion;
    private long nameHash;
    private long descriptionHash;
    private long price;
    private long thumbnailHash;
    private long devCategoryFlags;

    /**
     * Filled only during parsing; the entries are kept but not exposed by any method here.
     */
    private List<TGIBlockList> tgiBlockList = new ArrayList<>();

    private long packId;
    private long packFlag;

    private List<Long> catalogTagList =  new ArrayList<>();


    //Errors
    private boolean error = false;

    public COBJFile(byte[] arr){
        this.arr = arr;
        calculateData();
    }

    public void calculateData(){
        try {
            ByteBuffer buf = ByteBuffer.wrap(arr);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            allVersions(buf);
        }catch (Exception ex){
            System.out.println("Error with Version: "+hex(version,2));
            error=true;
        }
    }

    /**
     * Reads the fields, skipping the parts that depend on the common block version.
     * @param buf ByteBuffer
     */
    private void allVersions(ByteBuffer buf) throws Exception{
        version=buf.getInt()&0xffffffffL;
        commonBlockVersion=buf.getInt()&0xffffffffL;
        nameHash=buf.getInt()&0xffffffffL;
        descriptionHash=buf.getInt()&0xffffffffL;
        price=buf.getInt()&0xffffffffL;
        // Read as a signed long, so hex shows a value with the top bit set using 16 digits.
        thumbnailHash=buf.getLong();
        devCategoryFlags=buf.getInt()&0xffffffffL;


        //TGI Block list
        int tgiBlockCount = buf.get()&0xff;
        // The count is one unsigned byte, and each TGIBlockList constructor consumes 16 bytes from
        // the shared buffer.
        for(int i=0; i<tgiBlockCount;i++){
            tgiBlockList.add(new TGIBlockList(buf));
        }


        //Skip things
        if(commonBlockVersion==0x09){
            //Skip two bytes
            buf.position(buf.position()+2);
            // For common block version 9 this section is 2 skipped bytes and both pack fields are
            // zero; any other version reads a 2-byte pack id and a 1-byte flag, then skips 9, for
            // 12 bytes in all.
            packId = 0L;
            packFlag = 0L;
        }else {
            packId=buf.getShort()&0xffff;
            packFlag=buf.get()&0xff;
            //Skip 9 bytes
            buf.position(buf.position()+9);
        }


        // The mask is an int of all ones, so the count stays signed, and a negative count makes
        // the loop run zero times.
        int catalogTagCount = buf.getInt()&0xFFFFFFFF;
        // Each tag is a 2-byte value; outside version 9 a further 2 bytes per tag are skipped, so
        // there each tag occupies 4 bytes.
        for(int i=0;i<catalogTagCount;i++){
            long value = buf.getShort()&0xffff;
            if(commonBlockVersion!=0x09)
                buf.position(buf.position()+2);
            catalogTagList.add(value);
        }

    }

    private class TGIBlockList{
        public long firstInt;
        public long secondInt;
        public long longValue;

        /**
         * Reads in the order long, int, int, consuming 16 bytes.
         */
        public TGIBlockList(ByteBuffer buf){
            longValue=buf.getLong();
            firstInt=buf.getInt()&0xffffffffL;
            secondInt=buf.getInt()&0xffffffffL;
        }
    }


    /**
     * Pads to at least len uppercase hex digits and prefixes 0x; for example hex(5, 2) gives
     * "0x05".
     */
    private String hex(long l, int len){
        String base = Long.toHexString(l).toUpperCase(Locale.ROOT);
        String paddingString = "";
        if(len - base.length()>0)
            paddingString = "0".repeat(len - base.length());
        base = paddingString + base;
        return "0x"+base;
    }

    @Override
    public String toString() {
        String prop = System.getProperty("line.separator");

        return "Version: "+hex(version,8)+prop+
                "commonBlockVersion: "+hex(commonBlockVersion,8)+prop+
                "nameHash: "+hex(nameHash,8)+prop+
                "price: "+hex(price,8)+prop+
                "thumbnailHash: "+hex(thumbnailHash,16)+prop+
                "devCategoryFlags: "+hex(devCategoryFlags,8)+prop+
                "packId: "+hex(packId,4)+prop+
                "packFlag: "+hex(packFlag,2)+prop+
                catalogTagListToString();
    }

    /**
     * The tag count and indices print with 0x and at least two digits, tags with four; each line
     * ends with the platform line separator.
     */
    private String catalogTagListToString(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("-- CatalogTagList: ").append("Tags (").append(hex(catalogTagList.size(),2)).append(") ---");
        stringBuilder.append(System.getProperty("line.separator"));

        for(int i=0; i<catalogTagList.size(); i++){
            stringBuilder.append("\t").append("["+hex(i,2)+"]: ").append("Tag: ").append(hex(catalogTagList.get(i),4));
            stringBuilder.append(System.getProperty("line.separator"));
        }
        return stringBuilder.toString();
    }

    /**
     * The price is wrapped in a one-element array; the method returns null if building the JSON
     * throws.
     */
    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonPrice = new JSONArray();
            jsonPrice.put(price);
            jsonObject.put("price",jsonPrice);

            JSONArray jsonCatalogTag = new JSONArray();
            for(long item: catalogTagList){
                jsonCatalogTag.put(item);
            }

            jsonObject.put("catalogTagList",jsonCatalogTag);
            return jsonObject;
        }catch (Exception ex){
            return null;
        }
    }

    public long getPrice() {
        return price;
    }

    /**
     * Returns the live list, so changes made by callers show up in toString and getJson.
     */
    public List<Long> getCatalogTagList() {
        return catalogTagList;
    }

    public boolean isError() {
        return error;
    }
}
