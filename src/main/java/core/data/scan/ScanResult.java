package core.data.scan;

import com.google.zxing.oned.UPCEReader;

/**
 * A code read by the barcode scanner with its ZXing format name. Retail codes (EAN-8, EAN-13,
 * UPC-A, UPC-E) carry a check digit: they are "checkable", and one that fails the check was
 * misread. Any other format is taken as read.
 */
public class ScanResult {
    private final String format;
    private final String code;

    public ScanResult(String format, String code) {
        this.format = format == null ? "" : format;
        this.code = code == null ? "" : code.trim();
    }

    /** True for the formats whose last digit is a check digit. */
    public boolean isCheckable() {
        switch (format) {
            case "EAN_8":
            case "EAN_13":
            case "UPC_A":
            case "UPC_E":
                return true;
            default:
                return false;
        }
    }

    /** A checkable code is valid when it has the format's length, only digits and a matching check digit. */
    public boolean isValid() {
        if (!isCheckable()) {
            return !code.isEmpty();
        }
        if (!code.matches("\\d+")) {
            return false;
        }
        switch (format) {
            case "EAN_8":
                return code.length() == 8 && checkDigitMatches(code);
            case "EAN_13":
                return code.length() == 13 && checkDigitMatches(code);
            case "UPC_A":
                return code.length() == 12 && checkDigitMatches(code);
            default: // UPC_E: checked on its UPC-A expansion
                return code.length() == 8 && checkDigitMatches(UPCEReader.convertUPCEtoUPCA(code));
        }
    }

    /** GS1 mod-10: from the right, the digits before the check digit weigh 3, 1, 3, ... */
    private static boolean checkDigitMatches(String digits) {
        int sum = 0;
        int weight = 3;
        for (int i = digits.length() - 2; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = weight == 3 ? 1 : 3;
        }
        int check = (10 - sum % 10) % 10;
        return check == digits.charAt(digits.length() - 1) - '0';
    }

    /** The code as stored in the answer. */
    @Override
    public String toString() {
        return code;
    }
}
