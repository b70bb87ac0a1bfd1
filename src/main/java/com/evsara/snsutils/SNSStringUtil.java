/*
 * Provides static string helpers: pluralizing words with Evo Inflector, checking membership in a
 * string array, parsing short numeric fields, turning "Y-M-D h:m:s" strings into a Date in the
 * default time zone, and producing a SHA-1 hex digest.
 */
package com.evsara.snsutils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;

import org.atteo.evo.inflector.English;

public class SNSStringUtil {
    /**
     * Scans up to the first character that is not an ASCII letter or space; c ends as that
     * character, or as the last character if all qualify. The word is pluralized only if c is
     * lowercase. For example, "apple" ends on 'e' and becomes "apples", "HP" stops on 'P' and
     * stays as is, and an empty word leaves c at 0 and stays unchanged.
     */
    public static String getPluralWord(String word, int number) {
        String result = word;
        if(number != 1) {
            char c = 0;
            for(int i=0; i<result.length(); i++) {
                c = result.charAt(i);
                if((c<'a' || c>'z') && (c<'A' || c>'Z') && c!=' ') break;
            }
            if(c>='a' && c<='z') {
                result = English.plural(result, number);
            }
        }
        return result;
    }
    
    /**
     * Returns false for a null array or a null search string; null elements are skipped.
     */
    public static boolean stringArrayExists( String [] array, String compareString) {
        boolean result = false;
        if(array != null && compareString != null) {
            for(int i=0; i<array.length; i++) {
                if( array[i] != null && array[i].equals( compareString ) ) {
                    result =  true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * A single character is converted without validation, so "7" gives 7 but "a" gives 49. A
     * leading '0' uses only the second character, so "07" gives 7, and anything else goes to
     * Integer.valueOf, so "12" gives 12. An empty string throws.
     */
    public static int parseTwoDigitString(String str) {
        int val;
        if(str.length() == 1) {
            val = str.charAt(0) - 0x30;
        } else {
            if(str.charAt(0) == 0x30) { //0X30 means '0' here
                val = str.charAt(1) - 0x30;
            } else {
                val = Integer.valueOf(str);
            }
        }
        return val;
    }
    
    /**
     * Returns null for a null or empty input, or when the date part has fewer than three
     * dash-separated fields. The time part after the first space is optional, and its minutes and
     * seconds default to 0.
     */
    public static Date convertStringToDate(String dateStr) {
        Date date = null;
        if(dateStr != null && dateStr.length() != 0) {
            String []arr = dateStr.split(" ");
            String[] arr2 = arr[0].split("-");
            if(arr2.length < 3) {
                return null;
            }
            int year = Integer.valueOf(arr2[0]);
            int mon = parseTwoDigitString(arr2[1]);
            int day = parseTwoDigitString(arr2[2]);
            
            int hour = 0, min = 0, sec = 0;
            if(arr.length>1) {
                arr2 = arr[1].split(":");
                hour = parseTwoDigitString(arr2[0]);
                if(arr2.length>1) {
                    min =  parseTwoDigitString(arr2[1]);
                }
                if(arr2.length>2) {
                    sec = parseTwoDigitString(arr2[2]);
                }
            }
            
            // GregorianCalendar months are 0-based, so month "03" becomes 2. The calendar is
            // lenient by default, so out-of-range values roll over instead of failing.
            GregorianCalendar cal = new GregorianCalendar(year,mon-1,day, hour, min, sec);
            date = cal.getTime();
        }
        return date;
    }
    
    /**
     * Hashes the text's bytes in the platform default charset. Each byte is masked to 0–255 and
     * zero-padded to two hex digits, giving 40 characters. Returns an empty string if SHA-1 is
     * unavailable.
     */
    public static String SHA1(String text) { 
        try { 
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1"); 
            digest.update(text.getBytes()); 
            byte messageDigest[] = digest.digest();
            
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数  
            for (int i = 0; i < messageDigest.length; i++) {  
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);  
                if (shaHex.length() < 2) {  
                    hexString.append(0);  
                }  
                hexString.append(shaHex);  
            }  
            return hexString.toString();  
                
        } catch (NoSuchAlgorithmException e) { 
            e.printStackTrace(); 
        } 
         return ""; 
    }
}
