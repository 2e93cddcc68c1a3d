/*
 * Builds ANSI escape strings for terminal text. Color builders turn a color digit into a code
 * ending in m, bold and underline builders put parameters in front of it, and the escape prefix is
 * added last. For example, bfg(blue) gives esc + "1;34m", and _bbg(purple) gives esc + "4;1;45m".
 */
package com.renbezo.util;

public class L {
    /** ESCAPE */
    public static final String esc = "\033["; // Escape
    
    /** ANSI COLOR CODE FOREGROUND */
    public static final char red = '1',
                            green = '2',
                             blue = '4',
                           yellow = '3',
                           purple = '5',
                             cyan = '6';
    
    
    /** ANSI COLOR BUILDER METHODS */
    public static final String fgc(char c) { return "3"+c+"m"; }
    public static final String bgc(char c) { return "4"+c+"m"; }
    /**
     * Putting the parameter in front keeps the closing m last, so __(b(fgc(c))) stacks as 4;1;3c
     * and still ends correctly.
     */
    public static final String __(String c) { return "4;"+c; }
    public static final String b(String c) { return "1;"+c; }

    
    /** FOREGROUND COLOR PRIMITIVE */
    public static final String fg(char c) {return esc+fgc(c);}
    public static final String bfg(char c) {return esc+b(fgc(c));}
    // Underline
    public static final String _fg(char c) {return esc+__(fgc(c));}
    public static final String _bfg(char c) {return esc+__(b(fgc(c)));}
    
    
    /** BACKGROUND COLOR PRIMITIVE */
    public static final String bg(char c) {return esc+bgc(c);}
    public static final String bbg(char c) {return esc+b(bgc(c));}
    // Underline
    public static final String _bg(char c) {return esc+__(bgc(c));}
    public static final String _bbg(char c) {return esc+__(b(bgc(c)));}
    
    
    /** ANSI FORMATTING CONSTANTS */
    public static final String r = esc+7+"m";    // Reverse video
    /**
     * The int 4 is joined as text, giving esc + "4m". This field and the method __ share a name,
     * which Java allows because fields and methods are looked up separately.
     */
    public static final String __ = esc+4+"m";   // Underline
    public static final String c = esc+"0m";     // Reset
    
    
    /** FOREGROUND COLOR MACROS */
    public static final String Blue = esc+fgc(blue);
    /**
     * The blue constants spell out the same steps the primitives use, so Blue equals fg(blue) and
     * bBlue equals bfg(blue).
     */
    public static final String bBlue = esc+b(fgc(blue));
    // Underline
    public static final String _Blue = esc+__(fgc(blue));
    public static final String _bBlue = esc+__(b(fgc(blue)));            
    
    public static final String Purple = fg(purple);
    public static final String bPurple = bfg(purple);
    // Underline
    public static final String _Purple = _fg(purple);
    public static final String _bPurple = _bfg(purple);
    
    
    /** BACKGROUND COLOR MACROS */
    public static final String xBlue = esc+bgc(blue);
    /**
     * Background blue comes out as esc + "44m".
     */
    public static final String bxBlue = esc+b(bgc(blue));
    // Underline
    public static final String _xBlue = esc+__(bgc(blue));
    public static final String _bxBlue= esc+__(b(bgc(blue)));
    
    public static final String xPurple = bg(purple);
    public static final String bxPurple = bbg(purple);
    // Underline
    public static final String _xPurple = _bg(purple);
    public static final String _bxPurple = _bbg(purple);
}
