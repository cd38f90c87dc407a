package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Placement {
   public short partyText;
   public short speakerText;
   public ConditionList condition;

   /**
    * The order is the party text, the speaker text, then a flag. When the flag is false the
    * condition stays null, so readers of condition must check for null.
    */
   public Placement(DataInputStream in, ObjectList elements, ObjectList items, ObjectList npcs, RecordFactory factory) throws IOException {
      this.partyText = in.readShort();
      this.speakerText = in.readShort();
      if(in.readBoolean()) {
         this.condition = RecordFactory.readConditionList(in, elements, items, npcs, factory);
      } else {
         this.condition = null;
      }

   }
}
