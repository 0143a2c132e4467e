/*
 * An OptionInfo that also carries a match count. toString shows the count after the text, as in
 * "Paintings [42]", except for the all option or when the count is -1.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

public class DynamicOptionInfo
    extends OptionInfo
{

    public long count;

    public DynamicOptionInfo(String value, String text, long count, boolean isAllOption)
    {
        super(value, text, isAllOption);
        this.count = count;
    }

    public DynamicOptionInfo(String value, String text, long count)
    {
        // Creates an option that is not the all option.
        this(value, text, count, false);
    }

    @Override
    public String toString()
    {
        return isAllOption || (count == -1)? text : String.format("%s [%d]", text, count);
    }
}
