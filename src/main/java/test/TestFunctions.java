/*
 * Evaluates a fixed set of expressions built from local copies of the node functions at x ≈ -π and
 * prints each result under its label.
 */
package test;

import lanroVan.Main;
import lanroVan.nodes.SNGPNode;
import lanroVan.utils.ConfigurationManager;

public class TestFunctions {

  static double sngp_tanh(double in) {
    return Math.tanh(in);
  }

  static double sngp_root2(double in) {
    // Taking the absolute value first keeps the result real: -4 gives 2.
    return Math.sqrt(Math.abs(in));
  }

  static double sngp_pow2(double in) {
    return Math.pow(in, 2);
  }

  static double sngp_pow3(double in) {
    return in * in * in;
  }

  // Protected division: a divisor rounding to zero gives 1.0, NaN or infinite results give 0.0
  static double sngp_div(double a, double b) {
    if (SNGPNode.round(b) == 0) {
      return 1.0;
    }
    // The quotient is boxed so that isNaN and isInfinite can be called on it.
    Double temp = a / b;
    if (temp.isNaN() || temp.isInfinite()) {
      return 0.0;
    } else {
      return temp;
    }
  }

  public static void main(String[] args) {
    // sngp_div rounds as the program does, with the default settings
    Main.parameters = ConfigurationManager.getInstance();
    double x = -3.14159265358979;

    // sngp_root2(3.0) + 4.0 is about 5.732.
    double v = (34.261189731872136 * (x + x - x * (((x - sngp_tanh(x) + (sngp_root2(3.0) + 4.0))) * sngp_tanh(x))));
    System.out.println("f1:\t" + v);

    v = (19.05352700455114 * (sngp_tanh(x) - x * x));
    System.out.println("f2:\t" + v);

    v = (-7.533685882463284)
            * (((sngp_root2(2.0) - sngp_tanh(x * x) + x * (sngp_tanh(x) * (x + x - x * x)) + sngp_tanh((x + sngp_div(1.0, 3.0) - x))) * (x + 3.0)));
    System.out.println("f3:\t" + v);

    v = (199.53093343794578)
            * (sngp_tanh(sngp_tanh(x) * (x + x - x * x))
            * x);
    System.out.println("f4:\t" + v);

    v = (-216.45353246848808)
            * (sngp_tanh(sngp_tanh(sngp_tanh(sngp_tanh(x) * (x + x - x * x))))
            * x);
    System.out.println("f6:\t" + v);

    v = (25.66813866222933)
            * (x - (x * x * (x - sngp_tanh(x)) - x));
    System.out.println("f7:\t" + v);

    v = (11.112369472162833)
            * (sngp_tanh(sngp_root2(2.0) + 5.0)
            * (sngp_tanh(sngp_tanh(sngp_tanh(x) * (x + x - x * x)))
                    * (x * x * (x - sngp_tanh(x)) - x)));
    System.out.println("f8:\t" + v);

    v = (-58.503615739366005)
            * ((2.0
                    - (sngp_root2(3.0) + 4.0 + sngp_div(-4.0, sngp_pow2(1.0))) * 3.0)
            * sngp_tanh(x * x));
    System.out.println("f9:\t" + v);
    v = (31.757247102366204)
            * (sngp_tanh(x) * 3.0);
    System.out.println("f10:\t" + v);

  }
}
