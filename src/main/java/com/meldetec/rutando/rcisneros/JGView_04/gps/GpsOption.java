package com.meldetec.rutando.rcisneros.JGView_04.gps;

/**
 * One GPS mode offered by GpsOptionsFragment: id 0 off, 1 simulated, 2 real. The selected one is
 * the mode in use.
 */
public class GpsOption
{
    private final int id;
    private final String title;
    private final String help;
    private boolean selected;

    public GpsOption(int id, String title, String help)
    {
        this.id = id;
        this.title = title;
        this.help = help;
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getHelp()
    {
        return help;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
