/*
 * Plain record of a name, string values, a selected index and an enabled flag.
 */
package com.valrolia.candycamera.effects;

class Option
{
    final Effect parent;

    Option(Effect p)
    {
        parent = p;
    }

    public boolean enabled;
    String name;
    String [] values;
    int selectedIndex;
}
