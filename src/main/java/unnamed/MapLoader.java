/*
 * Clears the game canvas to colour 0, draws a centred "Loading map..." message and repaints, then
 * builds a TileMap from a classpath resource named after the argument plus ".dat", passing it the
 * shared items and npcs lists and a new RecordFactory.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class MapLoader
{
	/**
	 * Static lists; loadMap hands items and npcs to every TileMap it builds.
	 */
	public static ObjectList elements = new ObjectList(), elementParts = new ObjectList(), items = new ObjectList(),
			extraItems = new ObjectList(), npcs = new ObjectList();

    public static Cache imageIndex = new Cache();
    
    public static final TileMap loadMap(String filename) throws IOException
    {
		filename += ".dat";
		
		GameCanvas screen = MapView.canvas;
		
		screen.getBufferGraphics().setColor(0);
		screen.getBufferGraphics().fillRect(0, 0, screen.getWidth(), screen.getHeight());
		
		// Shifting right by one halves the leftover space, so the text's left edge sits at half
		// the spare width and its top at half the spare height.
		TextRenderer.draw("Loading map...", true, false, (byte)1, screen.getBufferGraphics(), (screen.getWidth() - TextRenderer.width("Loading map...", true, false)) >> 1, (screen.getHeight() - TextRenderer.height(true, false)) >> 1);
				
		screen.repaint();
    	
        // The leading slash makes the name absolute from the classpath root, so "town" opens
        // /town.dat.
        DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/" + filename));
        
        // Each map load gets a fresh RecordFactory.
        RecordFactory factory = new RecordFactory();
        
        TileMap map = new TileMap(stream, items, npcs, factory);
        
        stream.close();
        
        return map;
    }    
}
