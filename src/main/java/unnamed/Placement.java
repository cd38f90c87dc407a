package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Placement {
   public short startTick;
   public short endTick;
   public ConditionList payload;

   /**
    * The order is the party text, the speaker text, then a flag. When the flag is false the
    * condition stays null, so readers of condition must check for null.
    */
   public Placement(DataInputStream in, ObjectList elements, ObjectList items, ObjectList npcs, RecordFactory factory) throws IOException {
      this.startTick = in.readShort();
      this.endTick = in.readShort();
      if(in.readBoolean()) {
         this.payload = RecordFactory.readConditionList(in, elements, items, npcs, factory);
      } else {
         this.payload = null;
      }

   }
}
