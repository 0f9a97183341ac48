/**
 * Fixed point math helpers working on 16.16 numbers.
 *
 * <p>Angles passed to {@link #sin(int)} and {@link #cos(int)} are fixed point radians, where
 * 0x6487F is a full turn (2 * PI).
 */
public class FixedMath {
  private static final int[] angleTable = {
    26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0
  };

  /**
   * Arithmetic shift rounds toward negative infinity: 0x28000 (2.5) gives 2, and -0x8000 (-0.5)
   * gives -1.
   */
  public static final int integerPart(int number) {
    return (number >> 16);
  }

  public static final int toFixed(int number) {
    return (number << 16);
  }

  public static final int fractionPart(int number) {
    return (number & 0xFFFF);
  }

  /**
   * Widening to long keeps the full product before shifting back; 0x18000 times 0x20000 (1.5 times
   * 2) gives 0x30000.
   */
  public static final int multiply(int factor0, int factor1) {
    return (int) ((((long) factor0) * factor1) >> 16);
  }

  /**
   * Shifting up by 32 and back down by 16 keeps 16 fraction bits: 0x10000 / 0x20000 gives 0x8000
   * (0.5). A zero denominator throws ArithmeticException.
   */
  public static final int divide(int numerator, int denominator) {
    return (int) (((((long) numerator) << 32) / denominator) >> 16);
  }

  /**
   * Newton iteration starting from (number + 1.0) / 2, run eight times and then for as long as a
   * step still lowers the result by more than one unit.
   */
  public static final int sqrt(int number) {
    // For 4.0 (0x40000) this starts at 2.5, then steps to 2.05 and on toward 2.0.
    int sqrt = (number >> 1) + 0x8000;
    int last = sqrt;
    for (int i = 0; i < 0x8 || last - sqrt > 1; i++) {
      last = sqrt;
      int dnum = divide(number, sqrt);
      sqrt = (sqrt + dnum) >> 1;
    }
    return sqrt;
  }

  public static final int sin(int radians) {
    // Only one turn is added or removed, so the angle ends in [0, 0x6487F) only for inputs less
    // than one turn outside that range.
    if (radians < 0) {
      radians += 0x6487F;
    } else if (radians >= 0x6487F) {
      radians -= 0x6487F;
    }
    int sign = 1;
    // 0x19220, 0x3243F and 0x4B65F are a quarter, half and three quarters of a turn; the branches
    // fold the angle into the first quarter and set the sign.
    if (radians >= 0x19220 && radians < 0x3243F) {
      radians = 0x3243F - radians;
    }
    if (radians >= 0x3243F && radians < 0x4B65F) {
      radians = radians - 0x3243F;
      sign = -1;
    }
    if (radians >= 0x4B65F) {
      radians = 0x6487F - radians;
      sign = -1;
    }
    // Evaluates a polynomial Horner style on the square of the folded angle, then multiplies by
    // the angle.
    int square = multiply(radians, radians);
    int sum = multiply(square, -13) + 0x222;
    sum = multiply(square, sum);
    sum = sum + -0x2AAB;
    sum = multiply(sum, square);
    sum = sum + 0x10000;
    sum = multiply(sum, radians);
    return sum * sign;
  }

  public static final int cos(int radians) {
    if (radians < 0) {
      radians += 0x6487F;
    } else if (radians >= 0x6487F) {
      radians -= 0x6487F;
    }
    int sign = 1;
    // Unlike sin, the second and third quarters are negative and the fourth positive, and the
    // polynomial below uses only even powers.
    if (radians >= 0x19220 && radians < 0x3243F) {
      radians = 0x3243F - radians;
      sign = -1;
    } else if (radians >= 0x19220 && radians < 0x4B65F) {
      radians = radians - 0x3243F;
      sign = -1;
    } else if (radians >= 0x4B65F) {
      radians = 0x6487F - radians;
    }
    int square = multiply(radians, radians);
    int sum = multiply(square, -91) + 0xAAB;
    sum = multiply(square, sum);
    sum = sum + -0x8000;
    sum = multiply(sum, square);
    sum = sum + 0x10000;
    return sum * sign;
  }

  private static final int[] offsetTable = {
    0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687,
    545113, 590539, 635965, 681391, 626817, 772244,
  };
}
