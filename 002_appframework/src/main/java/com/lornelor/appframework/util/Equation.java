/*
 * Evaluates an arithmetic expression by recursive descent over the characters given at
 * construction, with one cursor field shared by all the eval methods. The precedence runs from
 * lowest to highest through evalPlusMinus, evalMultDivide, evalExponent and evalUnary to evalTerm.
 * Each level calls the next for its operands and loops while it sees its own operators. evaluate
 * resets the cursor, parses the whole input and rejects anything left over. The variable x keeps
 * the last value passed to evaluate(double), and it is 0.0 until one is given.
 */
package com.lornelor.appframework.util;

/**
 * Equation 用于计算方程式，支持一下功能：
 * <p>
 * 1. 可以计算变量x得取值（单x），其它变量系统预定义，如pi，e
 * </p>
 * <p>
 * 2. 支持四则运算+ - / * ^
 * </p>
 * <p>
 * 3. ^ 为幂次运算
 * </p>
 * <p>
 * 4. ! 阶层数
 * </p>
 * <p>
 * 5. ln 自然对数运算
 * </p>
 * <p>
 * 6. % 百分比
 * </p>
 * <p>
 * 7. sin cos tan asin acos atan 等三角函数运算
 * </p>
 * <p>
 * 8. 括号
 * </p>
 */
public class Equation 
{
    

    /**
     * 构造方法
     * @param data 表达式
     */
    public Equation( String data )
    {
        // 分割为字符
        bits = data.toCharArray();
    }

    /**
     * 计算表达式
     * @return 表达式结果
     */
    public double evaluate() throws ArithmeticException, NumberFormatException
    {
        // Resetting the cursor lets one Equation be evaluated many times, for example once for
        // each x value.
        pos = 0;

        // The top level is the lowest-precedence rule. For "2+3*4", evalMultDivide returns 2, then
        // the '+' branch adds evalMultDivide's 3*4, which gives 14.
        double ret = evalPlusMinus();

        // Stopping early means no rule could take the next character. For "2x", the number 2 is
        // read, then every level stops at 'x', so pos is 1 of 2 and this throws.
        if ( pos != bits.length )
        {
            throw new NumberFormatException( "Garbage at end of equation" );
        }
        return ret;
    }

    /**
     * 计算表达式
     * @param x 变量x的值
     * @return 表达式结果
     */
    public double evaluate(double x) throws ArithmeticException, NumberFormatException
    {
        // The value stays in the field after the call, so a later evaluate() with no argument
        // still uses it.
        this.x = x;
        return evaluate();
    }

    /**
     * 去除空格和回车等空白字符
     */
    private void skipWS()
    {
        // Only the calls that need it skip whitespace: the start of a term, a number, or the point
        // after an operand.
        while ( pos < bits.length && Character.isWhitespace( bits[pos] ) )
        {
            pos++;
        }
    }

    /**
     * 处理数字，有小数点则解析成double
     * @return 数字
     */
    private double evalReal() throws NumberFormatException
    {
        double results;
        skipWS();
        // skip scans ahead while pos still marks the start of the literal, so the slice pos to
        // skip is exactly the number's text.
        int skip = pos;

        while ( skip < bits.length && Character.isDigit( bits[skip] ) )
        {
            skip++;
        }

        // A literal may start with digits or with a point. ".5" passes because the character at
        // pos is '.', and the fraction loop then reads 0.5.
        if ( skip != pos || bits[skip] == '.' )
        {
            if ( skip < bits.length && bits[skip] == '.' )
            {
                skip++;
                // 后面必须有数字
                int saved = skip;

                while ( skip < bits.length && Character.isDigit( bits[skip] ) )
                {
                    skip++;
                }

                // A point with no digits after it, as in "5.", throws instead of being read as
                // 5.0.
                if ( skip == saved )
                {
                    throw new NumberFormatException( "Invalid numeric literal" );
                }
            }

            // The text parsed here holds only digits and at most one point, so it has no sign and
            // no exponent. A leading minus is handled by evalUnary.
            results = Double.valueOf( new String( bits, pos, skip - pos ) )
                .doubleValue();
            pos = skip;
        }
        else
        {
            // This branch is reached only when evalReal is called at a position that holds neither
            // a digit nor a point.
            throw new NumberFormatException( "skip != pos" );
        }

        return results;
    }

    /**
     * Peek at the next symbol from the equation
     */
    private String peekSymbol()
    {
        // This only looks ahead and leaves pos where it is, so that evalTerm can then choose
        // between the function and symbol parsers.
        int skip = pos;

        // Letters and digits form one run, so "sin2" is read as the single name "sin2", not as sin
        // applied to 2.
        while ( skip < bits.length && Character.isLetterOrDigit( bits[skip] ) )
        {
            skip++;
        }

        String lhs;
        // No letters or digits at pos gives the empty string, which matches no function name.
        if ( skip > pos )
        {
            lhs = new String( bits, pos, skip - pos );
        }
        else
        {
            lhs = new String( "" );
        }

        return lhs;
    }
    /**
     * 处理Symbol，匹配到符号后返回符号值
     */
    private double evalSymbol()
        throws ArithmeticException, NumberFormatException
    {
        double lhs = 0.0;

        // The name is the whole run of letters and digits. "x2" is one unknown name and throws,
        // not x times 2.
        int skip = pos;
        while ( skip < bits.length && Character.isLetterOrDigit( bits[skip] ) )
        {
            skip++;
        }

        if ( skip > pos )
        {
            String symbol = new String( bits, pos, skip - pos );

            if ( symbol.equals( "pi" ) )
            {
                lhs = Math.PI;
            }
            else if ( symbol.equals( "e" ) )
            {
                // Returns the constant e for the symbol "e".
                lhs = 2.718281828459045235;
            }
            else if ( symbol.equals( "x" ) )
            {
                // The current field value is used, which is 0.0 if no value was ever passed to
                // evaluate(double).
                lhs = x;
            }
            else
            {
                throw new NumberFormatException( "Unknown symbol: " + symbol );
            }

            // The cursor moves past the name only after it has been recognised. An unknown name
            // throws with pos left where it was.
            pos = skip;
        }

        return lhs;
    }


    /**
     * 处理 function，如 sin，cos，ln，符会后返回计算结果
     */
    private double evalFunction()
        throws ArithmeticException, NumberFormatException
    {
        double lhs = 0.0;

        int skip = pos;
        while ( skip < bits.length && Character.isLetterOrDigit( bits[skip] ) )
        {
            skip++;
        }

        if ( skip > pos )
        {
            String symbol = new String( bits, pos, skip - pos );
            // The cursor moves past the function name before its argument is parsed, so the
            // following evalTerm starts at the argument.
            pos = skip;

            if ( symbol.equals( "sin" ) )
            {
                // The argument is a single term, not a whole expression. "sin 2*3" computes
                // sin(2)*3, and "sin(2*3)" needs the parentheses.
                lhs = Math.sin( evalTerm() );
            }
            else if ( symbol.equals( "cos" ) )
            {
                lhs = Math.cos( evalTerm() );
            }
            else if ( symbol.equals( "tan" ) )
            {
                lhs = Math.tan( evalTerm() );
            }
            else if ( symbol.equals( "asin" ) )
            {
                lhs = Math.asin( evalTerm() );
            }
            else if ( symbol.equals( "acos" ) )
            {
                lhs = Math.acos( evalTerm() );
            }
            else if ( symbol.equals( "atan" ) )
            {
                lhs = Math.atan( evalTerm() );
            }
            else if ( symbol.equals( "ln" ) )
            {
                lhs = Math.log( evalTerm() );
            }

            // Only a NaN result counts as out of domain, so "ln(-1)" and "asin 2" throw. "ln 0"
            // gives negative infinity and returns normally.
            if ( Double.isNaN( lhs ) )
            {
                throw new ArithmeticException( symbol + ": Invalid Domain" );
            }
        }

        return lhs;
    }

    /**
     * 判断下一个符号是否为函数
     */
    private boolean peekFunction()
    {
        // pos already points at a letter when this is called, because evalTerm has skipped
        // whitespace first.
        String sym = peekSymbol();

        return sym.equals( "sin" ) || sym.equals( "cos" )
            || sym.equals( "tan" ) || sym.equals( "asin" )
            || sym.equals( "acos" ) || sym.equals( "atan" )
            || sym.equals( "ln" );
    }

    /**
     * 处理（），[]括号中的公式
     */
    private double evalTerm()
        throws ArithmeticException, NumberFormatException
    {
        double lhs = 0.0;
        skipWS();

        // Input that ends where an operand is expected, as in "3+", stops here.
        if ( pos >= bits.length )
        {
            throw new NumberFormatException( "Premature expression end" );
        }

        switch ( bits[pos] )
        {
            default :

                // A term is a number, a name, or a bracketed expression. Any other character, such
                // as ')' in "()", gives "Expecting Term".
                if (    Character.isDigit( bits[pos] )
                    || bits[pos] == '.' )
                {
                    lhs = evalReal();
                }
                else if ( Character.isLetter( bits[pos] ) )
                {
                    if ( peekFunction() )
                    {
                        lhs = evalFunction();
                    }
                    else
                    {
                        lhs = evalSymbol();
                    }
                }
                else
                {
                    throw new NumberFormatException( "Expecting Term" );
                }
                break;

            case '(' :
                pos++;
                // The contents are parsed from the lowest precedence again, so any full expression
                // may appear inside the brackets.
                lhs = evalPlusMinus();
                skipWS();
                // Whitespace is skipped before the check, so "(1+2 )" is accepted.
                if ( pos >= bits.length || bits[pos] != ')' )
                {
                    throw new NumberFormatException( "Missing ')' in expression" );
                }
                pos++;
                break;

            case '[' :
                // Square brackets work like round ones, but each kind must close with its own
                // partner, so "(1]" throws.
                pos++;
                lhs = evalPlusMinus();
                skipWS();
                if ( pos >= bits.length || bits[pos] != ']' )
                {
                    throw new NumberFormatException( "Missing ']' in expression" );
                }
                pos++;
                break;
        }

        return lhs;
    }

    /**
     * 一元运算
     */
    private double evalUnary()
        throws ArithmeticException, NumberFormatException
    {
        double lhs = 0.0;

        skipWS();

        if ( pos >= bits.length )
        {
            throw new NumberFormatException( "Premature expression end" );
        }

        switch( bits[pos] )
        {
            // unary plus / minus
            case '+' :
                // Unary signs can be repeated. "--3" takes two minus branches and gives 3.
                pos++;
                lhs = evalUnary();
                break;
            case '-' :
                pos++;
                lhs = -evalUnary();
                break;

            default :
                // next recursion layer
                lhs = evalTerm();
                break;
        }

        return lhs;
    }

    /**
     * 指数与阶层等运算
     */
    private double evalExponent()
        throws ArithmeticException, NumberFormatException
    {
        // The left operand comes from evalUnary, so the sign binds more tightly than '^'. "-2^2"
        // reads -2 first and gives 4.
        double lhs = evalUnary();
        boolean need_more = true;

        skipWS();
        // The postfix operators and '^' are applied in the order they appear, from left to right.
        // "2^3^2" is (2^3)^2 = 64, and "3!^2" is 36.
        while ( pos < bits.length && need_more )
        {
            switch ( bits[pos] )
            {
                // factorial / percentage
                case '!' :
                    // The factorial needs a whole number that is not negative. "3.5!" and "(-1)!"
                    // throw, 0! and 1! give 1, and 5! multiplies 2 through 5 to give 120.
                    int lhs_int = (int)lhs;
                    pos++;
                    if (    ( lhs < 0 )
                         || ( lhs_int != lhs ) )
                    {
                        throw new ArithmeticException( "Factorial: Invalid domain" );
                    }
                    else if ( lhs_int < 2 )
                    {
                        lhs = 1.0;
                    }
                    else
                    {
                        lhs = 1.0;
                        for ( int i = 2; i <= lhs_int; i++ )
                        {
                            lhs *= i;
                        }
                    }
                    break;

                case '%' :
                    pos++;
                    // Percent divides by 100, so "50%" gives 0.5 and "200*5%" gives 10.
                    lhs /= 100;
                    break;

                case '^' :
                    pos++;

                    // The exponent is a single unary operand, so "2^3*4" is (2^3)*4 = 32.
                    lhs = Math.pow( lhs, evalUnary() );
                    break;
                default :
                    // next recursion layer
                    need_more = false;
                    break;
            }
        }

        return lhs;
    }

    /**
     * 乘除运算
     */
    private double evalMultDivide()
        throws ArithmeticException, NumberFormatException
    {
        double lhs = evalExponent();
        boolean need_more = true;

        skipWS();
        // Both operators are left-associative, because each new operand is folded into lhs.
        // "8/4/2" gives 1.
        while ( pos < bits.length && need_more )
        {
            switch( bits[pos] )
            {
                // MULTIPLY / DIVIDE
                case '*' :
                    pos++;
                    lhs *= evalExponent();
                    break;
                case '/' :
                    pos++;
                    // Division is done in double, so "1/0" gives infinity and no exception.
                    lhs /= evalExponent();
                    break;

                default :
                    // next recursion layer
                    need_more = false;
                    break;
            }
        }

        return lhs;
    }

    /**
     * 加减运算
     */
    private double evalPlusMinus()
        throws ArithmeticException, NumberFormatException
    {
        double lhs = evalMultDivide();
        boolean need_more = true;

        skipWS();
        // The loop stops at any other character. A ')' or ']' is then left for the bracket
        // handling in evalTerm, and anything else for the leftover check in evaluate.
        while ( pos < bits.length && need_more )
        {
            switch( bits[pos] )
            {
                // Plus / Minus
                case '+' :
                    pos++;
                    lhs += evalMultDivide();
                    break;
                case '-' :
                    pos++;
                    lhs -= evalMultDivide();
                    break;

                default :
                    // next recursion layer
                    need_more = false;
                    break;
            }
        }

        return lhs;
    }

    /**
     * Holds the expression's characters, set once in the constructor and only read after that.
     */
    private char bits[];
    /**
     * The shared cursor: each eval method reads from it and moves it past whatever it consumes.
     */
    private int pos = 0;
    private double x = 0.0;
}
