/*
 * Reads a bundled resource of name^code lines into parallel name and code arrays at construction,
 * then offers code-to-name lookup and keyword filtering. filter returns the names that contain
 * every space-separated search term, ignoring case, and records in matchIndices where each match
 * stood in the list it was given, so a caller can map a chosen result back to its position. clear
 * drops those indices.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
    Loads the country list from countries.txt and filters it by search terms.
*/
public final class CountryList {

    /**
     * Parallel arrays: entry i of countryCodes is the code for entry i of countryNames; capacity
     * is fixed at 247.
     */
    public String[] countryNames = new String[247];
    public String[] countryCodes = new String[247];

    public short[] matchIndices;

    public CountryList(MainController cp) {
        String FILE_BASENAME = "countries";
        String FILE_SUFFIX = "";
        short COUNTRY_COUNT = 247;
        loadFile(FILE_BASENAME,FILE_SUFFIX,(short) 0,COUNTRY_COUNT);
    }

    /**
     * offset shifts where parsed lines are stored, and COUNTRY_COUNT caps how many lines are read.
     */
    private void loadFile(String FILE_BASENAME, String FILE_SUFFIX, short offset, short COUNTRY_COUNT) {
        InputStream is = null;
        StringBuffer nameBuffer = new StringBuffer();
        nameBuffer.append("/");
        nameBuffer.append(FILE_BASENAME);
        nameBuffer.append(FILE_SUFFIX);
        nameBuffer.append(".txt");
        is = getClass().getResourceAsStream(nameBuffer.toString());
		
        // The buffer is emptied and reused to collect one line at a time.
        nameBuffer.delete(0, nameBuffer.length());
        try {
            int ch;
            short index = 0;
            while ((ch = is.read()) != -1 && index < COUNTRY_COUNT) {
                if (ch != '\r' && ch != '\n') {
                    nameBuffer.append((char)ch);
                }
                // A line is stored only when its newline arrives, so a last line without a
                // trailing newline is not stored; carriage returns were dropped above, so CRLF and
                // LF files parse the same.
                if (ch == '\n') {
                    String country = nameBuffer.toString();
                    int firstIdx = country.indexOf('^');
                    int secondIdx = country.indexOf('^',firstIdx+1);
					
                    if(FILE_BASENAME.equals("countries")){
                        // Everything before the first caret becomes the name and everything after
                        // it the code, so "Name^XX" gives Name and XX.
                        countryNames[index+offset] = country.substring(0,firstIdx);
                        countryCodes[index+offset] = country.substring(firstIdx+1,country.length());
                    }

                    index++;
                    nameBuffer.delete(0, nameBuffer.length());
                }
            }

            is.close();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public final String lookupName(String code) {
        String returnVal = "-";
        // An empty code, or one not found in countryCodes, yields "-".
        if (!code.equals("")) {
            short countryCount = (short)countryCodes.length;
            for (short index = 0; index < countryCount; index++) {
                if (code.equals(countryCodes[index])) {
                    returnVal = countryNames[index]; break;
                }
            }
        }
        return returnVal;
    }
    /**
     * Splits on every occurrence of the separator and keeps empty pieces, so "a  b" with two
     * spaces gives a, an empty string and b.
     */
    private static String[] split(String original,String separator) {
        Vector nodes = new Vector();

        // Parse nodes into vector
        int index = original.indexOf(separator);
        while (index>=0) {
            nodes.addElement( original.substring(0,index) );
            original = original.substring(index+separator.length());
            index = original.indexOf(separator);
        }
        // Get the last node
        nodes.addElement( original );

        // Create split string array
        String[] result = new String[ nodes.size() ];
        if (nodes.size()>0) {
            for (int loop=0; loop<nodes.size(); loop++)
            {
                result[loop] = (String)nodes.elementAt(loop);
            }

        }
        return result;
    }
    public final String[] filter(String term, String[] sourceList) {
        String[] keywords = split(term," ");
        Vector obj = new Vector();
        Vector countryNames = new Vector();

        for (short index = 0; index < sourceList.length; index++) {
            // An empty keyword from a doubled space matches every name, because indexOf of an
            // empty string returns 0.
            if (matchesAll(sourceList[index], keywords)) {
                // The stored index is the position in sourceList, not necessarily in countryNames.
                obj.addElement( new Short(index) );
                countryNames.addElement(sourceList[index]);
            }
        }

        int matchCount = obj.size();
        matchIndices = new short[matchCount];
        String[] matchNames = new String[matchCount];
        for (short index = 0; index < matchCount; index++) {
            matchIndices[index] = ((Short)obj.elementAt(index)).shortValue();
            matchNames[index] = (String) countryNames.elementAt(index);
        }
        return matchNames;
    }

    private static boolean matchesAll(String country, String[] keywords) {
        boolean returnVal = true;
        country = country.toLowerCase();
        for (short index = 0; index < keywords.length; index++) {
            // Both sides are lowercased, so matching is a case-insensitive substring search.
            if (country.indexOf(keywords[index].toLowerCase()) == -1) {
                returnVal = false; break;
            }
        }
        return returnVal;
    }

    /**
     * Drops the match indices and asks the VM to run garbage collection.
     */
    public final void clear() {
        matchIndices = null;
        System.gc();
    }

}
