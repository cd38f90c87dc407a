/*
 * Static helpers that each read one record by calling that record type's stream constructor,
 * passing the stream, lists and factory through unchanged. Effect and Placement call readPosition
 * and readConditionList here rather than constructing those types themselves.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordFactory {
   public static Event readEvent(DataInputStream in, ObjectList elements, ObjectList items, ObjectList npcs, RecordFactory factory) throws IOException {
      return new Event(in, elements, items, npcs, factory);
   }

   public static Adventure readAdventure(DataInputStream in, RecordFactory factory) throws IOException {
      return new Adventure(in, factory);
   }

   public static Position readPosition(DataInputStream in) throws IOException {
      return new Position(in);
   }

   public static ConditionList readConditionList(DataInputStream in, ObjectList elements, ObjectList items, ObjectList npcs, RecordFactory factory) throws IOException {
      return new ConditionList(in, elements, items, npcs, factory);
   }
}
