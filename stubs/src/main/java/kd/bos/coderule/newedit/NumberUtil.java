package kd.bos.coderule.newedit;

/**
 * Stand-in for the host platform: numbers in Chinese numerals (up to 9999).
 */
public class NumberUtil {

    private static final String DIGITS = "零一二三四五六七八九";
    private static final String[] UNITS = {"", "十", "百", "千"};

    private NumberUtil() {
    }

    public static String toChinese(String number) {
        int n = Integer.parseInt(number.trim());
        if (n == 0) {
            return "零";
        }
        StringBuilder sb = new StringBuilder();
        String s = String.valueOf(n);
        boolean zero = false;
        for (int i = 0; i < s.length(); i++) {
            int d = s.charAt(i) - '0';
            int unit = s.length() - 1 - i;
            if (d == 0) {
                zero = true;
                continue;
            }
            if (zero) {
                sb.append('零');
                zero = false;
            }
            if (!(d == 1 && unit == 1 && sb.length() == 0)) {
                sb.append(DIGITS.charAt(d));
            }
            sb.append(UNITS[unit]);
        }
        return sb.toString();
    }
}
