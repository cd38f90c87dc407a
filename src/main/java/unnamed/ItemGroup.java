/*
 * Reads one item-group record: a kind byte, then for kind 2 a count byte and that many short ids
 * resolved through objects and cast to Weapon, or for kind 4 a lock-difficulty byte. Other kinds
 * carry nothing. getItems returns an empty array when no list was read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemGroup {
   public byte kind;
   private Weapon[] items = null;
   public byte lockDifficulty;

   protected ItemGroup(byte unused) {
      this.kind = 0;
   }

   public ItemGroup(DataInputStream in, ObjectList objects) throws IOException {
      this.kind = in.readByte();
      switch(this.kind) {
      case 2:
         this.items = new Weapon[in.readByte()];

         for(byte idx = 0; idx < this.items.length; ++idx) {
            short objectId = in.readShort();
            this.items[idx] = (Weapon)objects.get(objectId);
         }

         return;
      case 3:
      default:
         return;
      case 4:
         this.lockDifficulty = in.readByte();
      }
   }

   public final Weapon[] getItems() {
      return this.items == null?new Weapon[0]:this.items;
   }
}
