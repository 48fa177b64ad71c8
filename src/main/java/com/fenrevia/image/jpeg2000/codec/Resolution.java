package com.fenrevia.image.jpeg2000.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * A resolution level of a tile component
 */
public class Resolution {

    public int x0;

    public int y0;

    public int x1;

    public int y1;

    public final List<TileBand> precincts=new ArrayList<>();

    public CodeBlockGrid grid;

}
