/*
 * Holds a typed effect record with at most two short-valued and two object-valued entries, each
 * looked up by a byte key. Records come either from parallel key/value arrays, which fill the
 * slots in order, or from a data stream whose leading type byte selects which keys are set and
 * what is read for them. getShort and getObject check the two slots of their kind and throw when
 * the key matches neither.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Effect {
   protected byte type;
   /**
    * Unset slots keep key -1, so a lookup with key -1 matches an empty slot and returns its
    * placeholder (-1 for shorts, null for objects) instead of throwing.
    */
   private byte shortKeyA = -1;
   private short shortValA = -1;
   private byte shortKeyB = -1;
   private short shortValB = -1;
   private byte objKeyA = -1;
   private Object objValA;
   private byte objKeyB = -1;
   private Object objValB;

   /**
    * keys and values are parallel arrays of equal length. Short values take slots 0 then 1, and
    * every other value, null included, takes 7 then 8. A third Short therefore reaches slot 2 and
    * a third object reaches slot 9, and setSlot throws for both.
    */
   public Effect(byte type, byte[] keys, Object[] values) {
      this.type = type;
      byte shortSlot = 0;
      byte objectSlot = 7;

      for(int idx = 0; idx < keys.length; ++idx) {
         if(values[idx] instanceof Short) {
            this.setSlot(shortSlot, keys[idx], values[idx]);
            ++shortSlot;
         } else {
            this.setSlot(objectSlot, keys[idx], values[idx]);
            ++objectSlot;
         }
      }

   }

   // Slots 0 and 1 hold short values, slots 7 and 8 hold object values.
   private final void setSlot(byte slot, byte key, Object value) {
      switch(slot) {
      case 0:
         this.shortKeyA = key;
         this.shortValA = ((Short)value).shortValue();
         break;
      case 1:
         this.shortKeyB = key;
         this.shortValB = ((Short)value).shortValue();
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      default:
         // Slot numbers 2 to 6 and anything past 8 have no storage; the message carries the slot
         // number, e.g. "Error: 2".
         throw new RuntimeException(new StringBuffer("Error: ").append(slot).toString());
      case 7:
         this.objKeyA = key;
         this.objValA = value;
         break;
      case 8:
         this.objKeyB = key;
         this.objValB = value;
      }

   }

   /**
    * Slot A is checked before slot B, so if both held the same key the first one filled wins.
    */
   public final short getShort(byte key) {
      if(this.shortKeyA == key) {
         return this.shortValA;
      } else if(this.shortKeyB == key) {
         return this.shortValB;
      } else {
         throw new RuntimeException(new StringBuffer("Error: ").append(key).toString());
      }
   }

   public final Object getObject(byte key) {
      if(this.objKeyA == key) {
         return this.objValA;
      } else if(this.objKeyB == key) {
         return this.objValB;
      } else {
         throw new RuntimeException(new StringBuffer("Error: ").append(key).toString());
      }
   }

   /**
    * Reads the type byte, then only the fields that type defines, in the order shown. Each case
    * returns, so a type with no case falls through to the final throw.
    */
   public Effect(DataInputStream in, ObjectList elements, RecordFactory factory) throws IOException {
      this.type = in.readByte();
      switch(this.type) {
      case 0:
         this.objKeyA = 6;
         this.objValA = RecordFactory.readPosition(in);
         this.shortKeyA = 10;
         this.shortValA = in.readShort();
         this.shortKeyB = 3;
         this.shortValB = in.readShort();
         return;
      case 1:
         this.objKeyA = 5;
         // Only this case resolves ids through the elements argument. The other cases use the
         // MapLoader lists.
         this.objValA = elements.get(in.readShort());
         this.shortKeyA = 9;
         // readByte is sign-extended into the short slot, so these values range from -128 to 127.
         this.shortValA = in.readByte();
         this.shortKeyB = 0;
         this.shortValB = in.readByte();
         return;
      case 2:
      case 3:
         this.objKeyA = 4;
         this.objValA = MapLoader.items.get(in.readShort());
         return;
      case 4:
         this.objKeyA = 4;
         this.objValA = MapLoader.items.get(in.readShort());
         this.objKeyB = 5;
         this.objValB = MapLoader.elements.get(in.readShort());
         return;
      // Same layout as type 4: an item id, then an element id.
      case 5:
         this.objKeyA = 4;
         this.objValA = MapLoader.items.get(in.readShort());
         this.objKeyB = 5;
         this.objValB = MapLoader.elements.get(in.readShort());
         return;
      case 6:
      case 7:
         this.shortKeyA = 10;
         this.shortValA = in.readShort();
         this.shortKeyB = 3;
         this.shortValB = in.readShort();
         return;
      case 8:
      case 23:
         this.shortKeyA = 10;
         this.shortValA = in.readShort();
         return;
      case 9:
         this.shortKeyA = 1;
         this.shortValA = in.readShort();
         this.shortKeyB = 11;
         this.shortValB = in.readByte();
         return;
      case 10:
         this.objKeyA = 6;
         this.objValA = RecordFactory.readPosition(in);
         this.objKeyB = 7;
         this.objValB = MapLoader.npcs.get(in.readShort());
         return;
      case 11:
         this.shortKeyA = 10;
         this.shortValA = in.readShort();
         this.objKeyA = 2;
         // NodeList consumes the rest of this record from the stream, resolving ids through the
         // MapLoader lists rather than the elements argument.
         this.objValA = new NodeList(in, MapLoader.elements, MapLoader.items, MapLoader.npcs, factory);
         return;
      case 12:
      // Types 12, 18 and 21 carry no payload after the type byte.
      case 18:
      case 21:
         return;
      case 13:
         this.objKeyA = 7;
         this.objValA = MapLoader.npcs.get(in.readShort());
         this.shortKeyA = 1;
         this.shortValA = in.readByte();
         return;
      case 14:
      case 17:
         this.shortKeyA = 1;
         this.shortValA = in.readShort();
         return;
      case 15:
         // A count byte precedes that many SpriteData records, and the byte read after them
         // belongs to key 12. With a count of zero or less, the loop reads nothing.
         byte count = in.readByte();
         ObjectList sprites = new ObjectList(count, 1);

         for(int idx = 0; idx < count; ++idx) {
            sprites.add(new SpriteData(in));
         }

         this.objKeyA = 8;
         this.objValA = sprites;
         this.shortKeyA = 12;
         this.shortValA = in.readByte();
         return;
      case 16:
         this.shortKeyA = 1;
         this.shortValA = in.readShort();
         this.shortKeyB = 11;
         this.shortValB = in.readByte();
         return;
      case 19:
         this.objKeyA = 7;
         this.objValA = MapLoader.npcs.get(in.readShort());
         this.shortKeyA = 13;
         this.shortValA = in.readByte();
         return;
      case 20:
         this.shortKeyA = 14;
         this.shortValA = in.readByte();
         return;
      case 22:
         this.shortKeyA = 15;
         this.shortValA = in.readShort();
         return;
      }

      throw new RuntimeException(new StringBuffer("Error: ").append(this.type).toString());
   }
}
