/*
 * Base64-decodes a string and XORs each character with a repeating key, and separately computes
 * how many grid pages are needed for a set of items plus one extra tile.
 */
package svp.taptap;

import android.util.Base64;

public class XorCodec {

    public static String decodeWithKey(String source, String key) {
        byte[] input = Base64.decode(source, Base64.DEFAULT);

        // The decoded bytes become a String using the platform default charset.
        return xorWithKey(new String(input), key);
    }

    static String xorWithKey(String text, String key) {
        char[] chText = text.toCharArray();
        char[] chKey = key.toCharArray();
        char[] ck = new char[chText.length];
        int nKey = 0;
        int nText = chText.length;

        for (int j = 0; j < nText; j++) {
            // The modulo wraps the key, e.g. key length 3 uses key chars 0,1,2,0,1… An empty key
            // makes the modulo throw ArithmeticException.
            ck[j] = (char) (chText[j] ^ chKey[nKey++ % chKey.length]);
        }

        return new String(ck);
    }

    /**
     * Example: 10 pages and 4 slots give 11, padded by 1 to 12, so 3; 7 pages give 8, an exact
     * multiple, so 2.
     */
    static public int pageCount(int numberOfPages, int slotsPerPage) {
        int withNewTile = numberOfPages + 1; // add new-page tile
        if (withNewTile % slotsPerPage != 0) {
            // add some blank tiles in grid
            int additionalTiles = slotsPerPage - (withNewTile % slotsPerPage);
            withNewTile += additionalTiles;
        }

        return withNewTile / slotsPerPage;
    }
}
