/*
 * Evaluates a parameter expression tree recursively, in float or in int arithmetic. A node with a
 * non-null operator evaluates both children first and combines them. Otherwise it reads a named
 * Operand from the map, which is passed down unchanged, or returns its constant.
 */
package com.valrolia.candycamera.effects;

import java.util.HashMap;

// A node of a parameter expression: either a binary operation or a leaf (constant or named operand)
class Expression
{
    final Effect parent;

    Expression(Effect p)
    {
        parent = p;
    }

    float constant;
    boolean isVariable;
    String variableName;

    String operator;
    Expression leftExpr;
    Expression rightExpr;

    float evaluateFloat(EffectRenderer state, HashMap allOperands)
    {
        float value = 0;
        // operator is checked before isVariable. An unknown operator string leaves value at 0,
        // though both children are still evaluated.
        if (operator != null)
        {
            float a = leftExpr.evaluateFloat(state, allOperands);
            float b = rightExpr.evaluateFloat(state, allOperands);
            if (operator.equals("+"))
                value = a + b;
            else if (operator.equals("-"))
                value = a - b;
            else if (operator.equals("*"))
                value = a * b;
            else if (operator.equals("/"))
                value = a / b;
        }
        else if (isVariable)
        {
            // A name missing from the map yields null, and the call then throws
            // NullPointerException.
            value = ((Operand)allOperands.get(variableName)).evaluateFloat(state);
        }
        else
        {
            value = constant;
        }
        return value;
    }

    int evaluateInt(EffectRenderer state, HashMap allOperands)
    {
        int value = 0;
        if (operator != null)
        {
            // Every subresult is an int, so division truncates at each node: (7/2)*2 gives 6 here
            // but 7.0 from evaluateFloat. Int division by zero throws ArithmeticException, while
            // float division gives infinity or NaN.
            int a = leftExpr.evaluateInt(state, allOperands);
            int b = rightExpr.evaluateInt(state, allOperands);
            if (operator.equals("+"))
                value = a + b;
            else if (operator.equals("-"))
                value = a - b;
            else if (operator.equals("*"))
                value = a * b;
            else if (operator.equals("/"))
                value = a / b;
        }
        else if (isVariable)
        {
            value = ((Operand)allOperands.get(variableName)).evaluateInt(state);
        }
        else
        {
            // The cast truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
            value = (int)constant;
        }
        return value;
    }
}
