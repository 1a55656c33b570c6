/*
 * Checks that Equation evaluates operator precedence, parentheses, powers, factorials, a function
 * with the pi constant, and an expression in x given a value, each to within 1e-9.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EquationTest {

    @Test
    public void evaluatesOperatorsFunctionsAndX() {
        assertEquals(14.0, new Equation("2+3*4").evaluate(), 1e-9);
        assertEquals(20.0, new Equation("(2+3)*4").evaluate(), 1e-9);
        assertEquals(1024.0, new Equation("2^10").evaluate(), 1e-9);
        assertEquals(120.0, new Equation("5!").evaluate(), 1e-9);
        assertEquals(1.0, new Equation("sin(pi/2)").evaluate(), 1e-9);
        assertEquals(9.0, new Equation("x*x").evaluate(3), 1e-9);
    }
}
