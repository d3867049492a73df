/*
 * Checks price arguments: isValidPrices needs at least four values and passes each to
 * ConfigLoader.isValidValue, and isValidPrice accepts 0 through 9999999.99 inclusive.
 */
package net.brinenor.tracking.android;

final class PriceValidator {
    // Checks the first four prices.
    static boolean isValidPrices(double... prices) {
        for (int i = 0; i < 4; i++) {
            double price = prices[i];
            if (!ConfigLoader.isValidValue(price)) {
                return false;
            }
        }

        return true;
    }

    static boolean isValidPrice(double price) {
        if (0 <= price && 9999999.99 >= price) {
            return true;
        }

        return false;
    }
}
