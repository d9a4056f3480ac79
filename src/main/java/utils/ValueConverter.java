/*
 * Converts any object to a requested type by trying a direct cast first and then falling back to
 * numeric parsing or widening and narrowing. On ClassCastException, convert maps primitive classes
 * to their wrappers, parses strings as double and then uses the toX helpers. convertOrDefault puts
 * a default in place of a null result. The toX helpers accept the boxed numeric types, Boolean,
 * Character and String.
 */
package utils;

public class ValueConverter {

    /**
     * Returns null for a null type, a Character target or a type it cannot handle, while numeric
     * targets get 0 when a value cannot be converted. Example: Integer 5 requested as long.class
     * fails the cast, because a primitive class accepts no object. It is then mapped to Long and
     * goes through toLong, giving 5L.
     */
    public static <T> T convert(Object value, Class type) {
        if (value == null) {
            return null;
        }
        try {
            return (T) type.cast(value);
        } catch (NullPointerException e) {
            return null;
        } catch (ClassCastException e) {
            // primitive classes are replaced by their wrapper classes
            Class reType;
            if (type == float.class) {
                reType = Float.class;
            } else if (type == double.class) {
                reType = Double.class;
            } else if (type == short.class) {
                reType = Short.class;
            } else if (type == int.class) {
                reType = Integer.class;
            } else if (type == long.class) {
                reType = Long.class;
            } else {
                reType = type;
            }
            Object cast = null;
            // Strings are parsed as double first, so integer targets are truncated. For example,
            // "3.9" requested as int gives 3. A string that is no number falls through to the
            // conversions below.
            if (value instanceof String) {
                Number number = parseNumber(String.valueOf(value));
                if (number != null) {
                    if (reType == Float.class) {
                        cast = number.floatValue();
                    } else if (reType == Double.class) {
                        cast = number.doubleValue();
                    } else if (reType == Short.class) {
                        cast = number.shortValue();
                    } else if (reType == Integer.class) {
                        cast = number.intValue();
                    } else if (reType == Long.class) {
                        cast = number.longValue();
                    }
                }
            }
            // Reached for non-string values and for strings that do not parse. A non-numeric
            // string requested as int ends in toInt, which prints the NumberFormatException and
            // returns 0.
            if (cast == null) {
                if (reType == Float.class) {
                    cast = toFloat(value);
                } else if (reType == Double.class) {
                    cast = toDouble(value);
                } else if (reType == Short.class) {
                    cast = toShort(value);
                } else if (reType == Integer.class) {
                    cast = toInt(value);
                } else if (reType == Long.class) {
                    cast = toLong(value);
                } else if (reType == String.class) {
                    cast = String.valueOf(value);
                } else if (reType == Character.class) {
                    return null;
                } else {
                    // Targets such as boolean.class or Byte.class are only logged; cast stays
                    // null, and reType.cast(null) returns null.
                    DebugLog.warn(DebugLog.getCallerTag(), "test... " + type + " : " + value);
                }
            }
            return (T) reType.cast(cast);
        }
    }

    /**
     * def must be null or an instance of type, or Class.cast throws ClassCastException. Because
     * numeric conversions give 0 on failure, the default is used only when convert returns null.
     */
    public static <T> T convertOrDefault(Object value, Class<T> type, Object def) {
        Object converted = convert(value, type);
        if (converted == null) {
            return type.cast(def);
        }
        return (T) converted;
    }

    /**
     * Parses as double, so decimals and exponent forms such as "1e3" are accepted; null means the
     * text is not a number.
     */
    private static Number parseNumber(String numberAsString) {
        try {
            return Double.parseDouble(numberAsString);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A Character gives its code, so 'A' becomes 65.0, and a Boolean gives 1 or 0. Other objects
     * and unparsable strings give 0.
     */
    public static double toDouble(Object object) {
        if (object instanceof Float) {
            return (Float) object;
        }
        if (object instanceof Double) {
            return (Double) object;
        }
        if (object instanceof Short) {
            return (Short) object;
        }
        if (object instanceof Integer) {
            return (Integer) object;
        }
        if (object instanceof Long) {
            return (Long) object;
        }
        if (object instanceof Boolean) {
            return (Boolean) object ? 1 : 0;
        }
        if (object instanceof Character) {
            return (Character) object;
        }
        if (object instanceof String) {
            try {
                return Double.valueOf(String.valueOf(object));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Double values are narrowed to float precision, and strings go through Float.valueOf.
     */
    public static float toFloat(Object object) {
        if (object instanceof Float) {
            return (Float) object;
        }
        if (object instanceof Double) {
            return ((Double) object).floatValue();
        }
        if (object instanceof Short) {
            return (Short) object;
        }
        if (object instanceof Integer) {
            return (Integer) object;
        }
        if (object instanceof Long) {
            return (Long) object;
        }
        if (object instanceof Boolean) {
            return (Boolean) object ? 1 : 0;
        }
        if (object instanceof Character) {
            return (Character) object;
        }
        if (object instanceof String) {
            try {
                return Float.valueOf(String.valueOf(object));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Fractions are cut toward zero and Long values wrap, so 4294967297L becomes 1. Strings must
     * be plain integers here: "3.9" gives 0, whereas convert parses it as double first and gives
     * 3.
     */
    public static int toInt(Object object) {
        if (object instanceof Float) {
            return ((Float) object).intValue();
        }
        if (object instanceof Double) {
            return ((Double) object).intValue();
        }
        if (object instanceof Short) {
            return (Short) object;
        }
        if (object instanceof Integer) {
            return (Integer) object;
        }
        if (object instanceof Long) {
            return ((Long) object).intValue();
        }
        if (object instanceof Boolean) {
            return (Boolean) object ? 1 : 0;
        }
        if (object instanceof Character) {
            return (Character) object;
        }
        if (object instanceof String) {
            try {
                return Integer.valueOf(String.valueOf(object));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Float and Double values are cut toward zero, and a string such as "12.5" fails Long.valueOf
     * and gives 0.
     */
    public static long toLong(Object object) {
        if (object instanceof Float) {
            return ((Float) object).longValue();
        }
        if (object instanceof Double) {
            return ((Double) object).longValue();
        }
        if (object instanceof Short) {
            return (Short) object;
        }
        if (object instanceof Integer) {
            return (Integer) object;
        }
        if (object instanceof Long) {
            return (Long) object;
        }
        if (object instanceof Boolean) {
            return (Boolean) object ? 1 : 0;
        }
        if (object instanceof Character) {
            return (Character) object;
        }
        if (object instanceof String) {
            try {
                return Long.valueOf(String.valueOf(object));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Keeps the low 16 bits of wider values, so Integer 70000 becomes 4464.
     */
    public static short toShort(Object object) {
        if (object instanceof Float) {
            return ((Float) object).shortValue();
        }
        if (object instanceof Double) {
            return ((Double) object).shortValue();
        }
        if (object instanceof Short) {
            return (Short) object;
        }
        if (object instanceof Integer) {
            return ((Integer) object).shortValue();
        }
        if (object instanceof Long) {
            return ((Long) object).shortValue();
        }
        if (object instanceof Boolean) {
            return (short) ((Boolean) object ? 1 : 0);
        }
        if (object instanceof Character) {
            return (short) ((Character) object).charValue();
        }
        if (object instanceof String) {
            try {
                return Short.valueOf(String.valueOf(object));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

}
