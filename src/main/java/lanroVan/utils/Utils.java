/*
 * Formats integer ids as zero-padded text and prints sample conversions.
 */
package lanroVan.utils;

public class Utils {

  /**
   * Left-pads with zeros to five characters, so 42 becomes "00042", while values of 10000 or more
   * come back unchanged. A negative value takes the first branch, so -5 becomes "0000-5".
   */
  public static String idAsText(int seed) {
    if (seed < 10) {
      return "0000" + seed;
    } else if (seed < 100) {
      return "000" + seed;
    } else if (seed < 1000) {
      return "00" + seed;
    } else if (seed < 10000) {
      return "0" + seed;
    } else {
      return "" + seed;
    }
  }

  /**
   * Prints inputs of one to seven digits next to their padded form for checking by eye.
   */
  public static void main(String[] args) {
    System.out.println("1: " + Utils.idAsText(1));
    System.out.println("12: " + Utils.idAsText(12));
    System.out.println("123: " + Utils.idAsText(123));
    System.out.println("1234: " + Utils.idAsText(1234));
    System.out.println("12345: " + Utils.idAsText(12345));
    System.out.println("123456: " + Utils.idAsText(123456));
    System.out.println("1234567: " + Utils.idAsText(1234567));
  }
}
