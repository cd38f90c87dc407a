/*
 * Supplies the game's display text: fixed lookups from spell, class-flag and skill ids to names, a
 * growable pool of strings addressed by short index, and help pages stored as {title, body}
 * arrays. Bodies mark line breaks with " <br> ", the same text as lineBreakTag. The static block
 * runs once at class load, after the field initializers above it, and fills the help arrays and
 * manualPage. spellDescription combines spellName, a per-spell text and SpriteData.spellInfo into
 * one help-style row.
 */
package unnamed;

public final class GameStrings {
   /**
    * Pool storage. It starts with 40 entries, and addString grows it by 10 whenever it is full.
    * Entries at or past stringCount are not valid data.
    */
   public static String[] strings = new String[40];
   /**
    * Number of stored strings, and also the index the next addString writes to. getString treats
    * it as the upper bound.
    */
   public static short stringCount = 0;
   /**
    * Both tags are padded with one space on each side, e.g. " <br> ". Their initializers sit above
    * the static block, so they are already set when that block appends them. If they were moved
    * below it, append would write "null" into the class texts.
    */
   public static final String lineBreakTag = new StringBuffer(" ").append("<br>").append(" ").toString();
   public static final String tabTag = new StringBuffer(" ").append("<tab>").append(" ").toString();

   /**
    * Unmapped ids, including the gaps 15, 27, 31 and 42, fall to the default. The default label
    * sits mid-switch, but Java dispatches on exact case values, so cases 16 to 43 below it still
    * match.
    */
   public static final String spellName(byte spellId) {
      switch(spellId) {
      case 0:
         return "Firebolt";
      case 1:
         return "Blender";
      case 2:
         return "Blur";
      case 3:
         return "Silence";
      case 4:
         return "Guiding Wind";
      case 5:
         return "Grasping roots";
      case 6:
         return "Healing water";
      case 7:
         return "Healing";
      case 8:
         return "Holy weapon";
      case 9:
         return "Holy armour";
      case 10:
         return "Wrath of god";
      case 11:
         return "Pain";
      case 12:
         return "Disrupt vision";
      case 13:
         return "Black sleep";
      case 14:
         return "Demonic Possession";
      case 15:
      case 27:
      case 31:
      case 42:
      default:
         // The id is appended as a decimal number, e.g. spellName(27) gives "Unknown Spell: 27"
         // and a negative byte gives "Unknown Spell: -1".
         return new StringBuffer("Unknown Spell: ").append(spellId).toString();
      case 16:
         return "Weapon poison";
      case 17:
         return "Find weakness";
      case 18:
         return "Weaken armour";
      case 19:
         return "Strength multi";
      case 20:
         return "Poison";
      case 21:
         return "Weakness";
      case 22:
         return "Fear";
      case 23:
         return "Protection: mind";
      case 24:
         return "Protection: Air";
      case 25:
         return "Protection: water/earth";
      case 26:
         return "Protection: Fire";
      case 28:
         return "Death ward";
      case 29:
         return "Evil presence";
      case 30:
         return "Anidote";
      case 32:
         return "Weapon Maintainance";
      case 33:
         return "Strength";
      case 34:
         return "Light";
      case 35:
         return "Holy light";
      case 36:
         return "Shield if Air";
      case 37:
         return "Fear of god";
      case 38:
         return "Destroy armour";
      case 39:
         return "Holy Hammer";
      case 40:
         return "Reveal weakness";
      case 41:
         return "Awareness";
      case 43:
         return "Fire breathing";
      }
   }

   /**
    * Matches one flag value at a time, each a power of two from 2 to 512. A combined value such as
    * 6 (the Knight and Paladin bits together) is not a case and yields "--".
    */
   public static final String classNameFromFlag(short classFlag) {
      switch(classFlag) {
      case 2:
         return "Knight";
      case 4:
         return "Paladin";
      case 8:
         return "Cleric";
      case 16:
         return "Wizard";
      case 32:
         return "Warlock";
      case 64:
         return "Shadow";
      case 128:
         return "Thief";
      case 256:
         return "Mercenary";
      case 512:
         return "Ranger";
      default:
         // Also returned for 0, for negative values and for 1, the lowest bit, which has no class.
         return "--";
      }
   }

   /**
    * Appends text and returns its index; duplicates are stored again and get a new index. When the
    * array is full, it is copied into one 10 entries longer before the store. For example, the
    * 41st call grows the array from 40 to 50 and returns 40.
    */
   public static final short addString(String text) {
      if(stringCount >= strings.length) {
         // Growth is one block of 10 per overflow, so each further 10 strings past 40 costs one
         // more full copy.
         String[] grown = new String[strings.length + 10];
         System.arraycopy(strings, 0, grown, 0, strings.length);
         strings = grown;
      }

      strings[stringCount] = text;
      ++stringCount;
      // stringCount was already incremented, so subtracting one gives the index just written; the
      // first call returns 0.
      return (short)(stringCount - 1);
   }

   public static final String getString(short index) {
      // Any index below 0, or at or beyond stringCount, yields an empty string rather than an
      // exception, so a lookup with -1 reads as empty text.
      return index >= 0 && index < stringCount?strings[index]:"";
   }

   /**
    * Ids fall into bands: 1 to 4 general skills, 21 to 27 weapon kinds, 30 to 39 divine, essence,
    * mind and black magic, 50 to 57 special skills, 60 to 75 modifier names such as "Melee
    * attack", and 100 to 105 attributes. Anything else, including 0 and the gaps between bands,
    * returns "None". Two pairs of ids share a name: 1 and 64 both give "Stealth", and 60 and 61
    * both give "Mana".
    */
   public static final String skillName(int skillId) {
      switch(skillId) {
      case 1:
         return "Stealth";
      case 2:
         return "Talking";
      case 3:
         return "Healing";
      case 4:
         return "Lockpick";
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      // Cases 5 to 20 are listed, but they share the default result.
      default:
         return "None";
      case 21:
         return "Piercing";
      case 22:
         return "Bladed";
      case 23:
         return "Blunt";
      case 24:
         return "Pole";
      case 25:
         return "2-Handed";
      case 26:
         return "Shoot";
      case 27:
         return "Throw";
      case 30:
         return "Divine Healing";
      case 31:
         return "Divine Aid";
      case 32:
         return "Divine Wrath";
      case 33:
         return "Essence Fire";
      case 34:
         return "Essenz Air";
      case 35:
         return "Essenz Water/Earth";
      case 36:
         return "Mind Domination";
      case 37:
         return "Mind Protection";
      case 38:
         return "Mind Offensive";
      case 39:
         return "Black Magic";
      case 50:
         return "Weapon Maintainance";
      case 51:
         return "Prayer";
      case 52:
         return "Rumours";
      case 53:
         return "Trickery";
      case 54:
         return "Hunting";
      case 55:
         return "Herb Lore";
      case 56:
         return "Weapon Poison";
      case 57:
         return "Study";
      case 60:
      case 61:
         return "Mana";
      case 62:
         return "Movement";
      case 63:
         return "Detect";
      case 64:
         return "Stealth";
      case 65:
         return "Melee attack";
      case 66:
         return "Melee defense";
      case 67:
         return "Ranged attack";
      case 68:
         return "Ranged defense";
      case 69:
         return "Melee attack (foe)";
      case 70:
         return "Melee defense (foe)";
      case 71:
         return "Melee damage";
      case 72:
         return "Ranged damage";
      case 73:
         return "Armour";
      case 74:
         return "Ranged attack (foe)";
      case 75:
         return "Ranged defense (foe)";
      case 100:
         return "Str";
      case 101:
         return "Con";
      case 102:
         return "Dex";
      case 103:
         return "Perc";
      case 104:
         return "Int";
      case 105:
         return "Cha";
      }
   }

   /**
    * Each help array is a {title, body} pair. This body embeds " <br> " directly, matching
    * lineBreakTag, so bodies written inline and bodies built with the tag use one line-break form.
    */
   public static final String[] inventoryHelp = new String[]{"Inventory", "The Inventory contains all the objects you are carrying as well as those lying on the floor. <br> Other details can be found in the Character descriptions and the Quest-log. To change the view, press the #-key. Change the character with the *-key."};
   /**
    * These finals have no initializer, so Java requires the static block below to assign each
    * exactly once, which it does.
    */
   public static final String[] floorHelp;
   public static final String[] equipmentHelp;
   public static final String[] rucksackHelp;
   public static final String[] combatHelp;
   public static final String[] enemyNearHelp;
   /**
    * Unlike the arrays above, these are not final and may be reassigned after class load.
    */
   public static String[] weaponsHelp;
   public static String[] levelUpHelp;
   public static String[] spellsHelp;
   public static String[] lightHelp;
   public static String[] uniteGroupHelp;
   public static String[] armourHelp;
   /**
    * A Message built in the static block from the name "manual" and a one-row table with an empty
    * title.
    */
   public static final Message manualPage;

   /**
    * Returns a one-row {name, body} table in the same layout as the help pages. The body is the
    * description, then " <br> ", then "Mana-costs: " followed by SpriteData.spellInfo(spellId,
    * 0).
    */
   public static final String[][] spellDescription(byte spellId) {
      // Default body for ids without a case. Some ids that spellName does name have none here,
      // e.g. spellDescription(16) gives title "Weapon poison" with this text.
      String description = "No description available.";
      // Ids with a case overwrite the default. Each case ends in break, except 41, the last, which
      // needs none because the switch ends there.
      switch(spellId) {
      case 0:
         description = "The damage this inflicts on an enemy carries over into the next rounds. Effectiveness depends on strength of armour.";
         break;
      case 1:
         description = "Blinds enemies in a 5 field radius. The effectiveness sinks with distance.";
         break;
      case 2:
         description = "The air around the spell-caster shimmers. Making him more difficult to hit in long-range combat.";
         break;
      case 3:
         description = "Hides the spell-caster in a cloak of silence.";
         break;
      case 4:
         description = "Steers a missile to ist goal.";
         break;
      case 5:
         description = "Imprisons an enemy for a few rounds during which he can do nothing except defend himself.";
         break;
      case 6:
         description = "Heals a comrade for a certain time.";
         break;
      case 7:
         description = "Heals a comrade.";
         break;
      case 8:
         description = "The spell-caster\'s weapons are blessed. They are more accurate and inflict more damage.";
         break;
      case 9:
         description = "Strengthens the spell-caster\'s armour.";
         break;
      case 10:
         description = "The Wrath of God penetrates any armour and gradually weakens the victim who sometimes catches fire...";
         break;
      case 11:
         description = "Creates a strong pain in the victim\'s  head. Armour is useless against this!";
         break;
      case 12:
         description = "The enemy sees his opponant as a blur and cannot easily hit him. This is especially effective in long-range combat.";
         break;
      case 13:
         description = "Puts an opponant into a coma-like sleep. An attack causes maximum damage but wakes the sleeper up.";
         break;
      case 14:
         description = "The spell summons spirits and phantoms of the netherworld which penetrate any armour and cause great damage. BEWARE! The ghosts make no distinction between friend and foe!";
         break;
      case 18:
         description = "Reduces the armour protection of an opponant.";
         break;
      case 20:
         description = "Poisons an enemy.";
         break;
      case 21:
         description = "The victim is suddenly weakend. Diminishing the damage he can inflict in combat.";
         break;
      case 22:
         description = "The combat values of the victim are reduced by sudden fear.";
         break;
      case 23:
         description = "The caster gains protection against mind-magic.";
         break;
      case 24:
         description = "The caster gains protection against air-magic.";
         break;
      case 25:
         description = "The caster gains protection against water/earth-magic.";
         break;
      case 26:
         description = "The caster gains protection against fire-magic.";
         break;
      case 28:
         description = "The caster gains protection against black-magic.";
         break;
      case 29:
         description = "Holy Magic is hampered by an Evil Presence. Not very effective.";
         break;
      case 30:
         description = "The spell-caster is largely resistant against all poisons.";
         break;
      case 33:
         description = "The spell-caster gains strength, increasing long and short-range combat damage.";
         break;
      case 34:
         description = "A magic torch illuminates the surroundings.";
         break;
      case 35:
         description = "A Holy light illuminates the surroundings.";
         break;
      case 36:
         description = "The air around the spell caster forms a protective shield.";
         break;
      case 37:
         description = "The Opponant is aware of the presence of God and is so afraid that he cannot attack for several rounds.";
         break;
      case 38:
         description = "The Opponant\'s armour is weakend by an enormous bolt of energy.";
         break;
      case 39:
         description = "No armour offers protection against this holy hammer!";
         break;
      case 40:
         description = "Any weakness in an opponant\'s armour is revealed, removing some of its protection.";
         break;
      case 41:
         description = "The caster of this spell becomes more aware and notices enemies more quickly.";
      }

      // For id 7, the row is {"Healing", "Heals a comrade." + " <br> " + "Mana-costs: " +
      // spellInfo(7, 0)}; the name comes from spellName, so unnamed ids get the "Unknown Spell: "
      // title.
      return new String[][]{{spellName(spellId), new StringBuffer(String.valueOf(description)).append(lineBreakTag).append("Mana-costs: ").append(SpriteData.spellInfo(spellId, (byte)0)).toString()}};
   }

   static {
      // The following text tables are built here but not referenced afterwards.
      String[][] introPage = new String[][]{{"", "Before you can start the game, you must form a Group which you will steer through the adventures. <br> <br> Each Group consists of three characters: a Warrior, a Magician and a Rogue. The next steps explain how these characters are created. Don\'t worry if this seems complicated. Create your Heroes by instinct: a Group consisting of a strong Knight, wily Wizard and skillful Thief would not be a bad choice, for example. <br> <br> More information can be found on our homepage www.adventure-game.example. <br> <br> Have fun!"}};
      // Each title pairs the abbreviation with its full name, e.g. "Str - Strength", matching the
      // skillName results for ids 100 to 105.
      String[][] attributeHelp = new String[][]{{"Str - Strength", "The strength of a character influences the damage he can inflict with a weapon."}, {"Con - Constitution", "A character\'s hit points are influenced by his constitution."}, {"Dex - Dexterity", "Dexterity influences the amount of hits scored with all weapens. It is also invaluable for stealth and lock-picking."}, {"Perc - Perception", "With a high degree of awareness, the enemy is detected more quickly. Awareness raises the ability to fight with long range weapons and increases the Improvement Points when gaining a level."}, {"Int - Intelligence", "Intellegent characters are able to learn more skills than others. Intellegence influences the amount of Mana a character possesses."}, {"Cha - Charisma", "Charisma is important when negotiating. Most spells are more effective if cast by someone with great charisma."}, {"Hits - Hit points", "Hit points reflect the health of a character. If they fall to 0, the character is so badly hurt that he is unable to take further part in the adventure."}, {"Mana", "Mana is a Magician\u2018s magical power. Each spell uses a set amount of this power. If a magician\u2018s Mana falls to 0, he is no longer able to use magic."}, {"Mel - Melee", "A character\'s basic short-range combat level describes his or her fundamental abilities in this area. It is displayed as a At/De value, standing for attack and defense."}, {"Ran - Ranged", "The basic long-range combat level of a charater describes his or her fundamental abilities in this area. It is displayed as a At/De value, standing for attack and defense. Long-range combat requires a higher level of defensive ability than short-range."}};
      // Each class body joins its lines with lineBreakTag. Two tags in a row leave an empty line
      // between the summary and the stat list, e.g. "...background. <br>  <br> Melee:
      // outstanding".
      String[][] warriorClasses = new String[][]{{"Knight", new StringBuffer().append("Straightforeward combatant, usually from a well-to-do background.").append(lineBreakTag).append(lineBreakTag).append("Melee").append(": outstanding").append(lineBreakTag).append("Ranged").append(": good").append(lineBreakTag).append("Magic: none").append(lineBreakTag).append("Special skills: ").append("Weapon Maintainance").toString()}, {"Ranger", new StringBuffer().append("Bowman. If pressed can fight at short-range. Excellent scout.").append(lineBreakTag).append(lineBreakTag).append("Melee").append(": fair").append(lineBreakTag).append("Ranged").append(": excellent").append(lineBreakTag).append("Magic: none").append(lineBreakTag).append("Special skills: ").append("Hunting").append(", ").append("Herb Lore").append(", ").append("Stealth").toString()}, {"Paladin", new StringBuffer().append("Honourable holy-warrior with strong armour.").append(lineBreakTag).append(lineBreakTag).append("Melee").append(": Very good").append(lineBreakTag).append("Ranged").append(": none").append(lineBreakTag).append("Magic: divine").append(lineBreakTag).append("Special skills: ").append("Prayer").append(", ").append("Weapon Maintainance").toString()}};
      // Same {name, body} layout as the warrior rows, with the magic line naming the schools the
      // class can use.
      String[][] magicianClasses = new String[][]{{"Wizard", new StringBuffer().append("Classic Wizard with a multitude of spells.").append(lineBreakTag).append(lineBreakTag).append("Melee").append(": poor").append(lineBreakTag).append("Ranged").append(": very poor").append(lineBreakTag).append("Magic: Essence, Mind").append(lineBreakTag).append("Special skills: ").append("Study").append(", ").append("Herb Lore").toString()}, {"Cleric", new StringBuffer().append("Priest with godly magic, versed in short-range combat.").append(lineBreakTag).append(lineBreakTag).append("Melee").append(": average").append(lineBreakTag).append("Ranged").append(": very poor").append(lineBreakTag).append("Magic: divine").append(lineBreakTag).append("Special skills: ").append("Prayer").append(", ").append("Healing").append(", ").append("Talking").toString()}, {"Warlock", new StringBuffer().append("Unscrupulous Magician, able to command black magic.").append(lineBreakTag).append(lineBreakTag).append("Melee").append(": very poor").append(lineBreakTag).append("Ranged").append(": very poor").append(lineBreakTag).append("Magic: Essence, Mind, Black").append(lineBreakTag).append("Special skills: ").append("Study").append(", ").append("Weapon Poison").toString()}};
      // Same layout as the warrior and magician rows. The Thief row lists four special skills,
      // joined with ", ".
      String[][] rogueClasses = new String[][]{{"Thief", new StringBuffer().append("Slippery customer, expert lock-picker.").append(lineBreakTag).append(lineBreakTag).append("Melee").append(": poor").append(lineBreakTag).append("Ranged").append(": good").append(lineBreakTag).append("Magic: none").append(lineBreakTag).append("Special skills: ").append("Rumours").append(", ").append("Trickery").append(", ").append("Lockpick").append(", ").append("Talking").toString()}, {"Mercenary", new StringBuffer().append("Sword for hire, hungry for gold. Very versatile!").append(lineBreakTag).append(lineBreakTag).append("Melee").append(": very good").append(lineBreakTag).append("Ranged").append(": good").append(lineBreakTag).append("Magic: none").append(lineBreakTag).append("Special skills: ").append("Rumours").append(", ").append("Trickery").append(", ").append("Weapon Maintainance").toString()}, {"Shadow", new StringBuffer().append("Assassin with a knowledge of poison and magic.").append(lineBreakTag).append(lineBreakTag).append("Melee").append(": Schlecht").append(lineBreakTag).append("Ranged").append(": Ordentlich").append(lineBreakTag).append("Magic: Essence, Black").append(lineBreakTag).append("Special skills: ").append("Weapon Poison").append(", ").append("Stealth").toString()}};
      // Each assignment from here on fills one of the blank or non-final help fields declared
      // above, as a {title, body} pair.
      floorHelp = new String[]{"Floor", "Here you see items you are not carrying. These items may be lying on the floor or deposited in a chest. <br> To pick up an item, move the cursor onto it and select the menu-item \"Equip\" or \"Take\"."};
      // The only help body here with a single sentence and no break markers.
      equipmentHelp = new String[]{"Equipment", "This area shows all equipped items."};
      rucksackHelp = new String[]{"Rucksack", "The rucksack contains the items you are carrying but not currently using. You may carry as many items as you like. The list scrolls up and down."};
      // Paragraphs are separated by " <br> <br> ", two markers sharing one space. Two lineBreakTag
      // values would instead put two spaces between the markers.
      combatHelp = new String[]{"Combat", "The symbol in the top middle shows when enemies are at hand. <br> <br> To attack with a short-range weapon, press the Select\u2013key and aim. <br> Of course this is only possible when standing next to the enemy. <br> <br> You can attack with a long-range weapon (if you have one) as long as the enemy is not in the immediate vicinity. Aim with the left/right-keys and Enter. <br> <br> At the top right is a \'radar\'. It displays the approximate position of all visible enemies. <br> <br> At the top left are displayed the group\'s heads with bars indicatinging hit points and mana as well as remaining movement. A red border indicates which character is currently moving. The characters move in the order Warrior then Magician then Rogue. You can use the *-key to choose a different character and keep doing this until all the characters have moved. <br> <br> Use the 0-key to make a character miss a turn."};
      // Unlike combatHelp, this body has no break markers, so it is one paragraph.
      enemyNearHelp = new String[]{"Enemy near", "The symbol at the top middle of the display indicates that your group is aware that enemies are at hand, although they are not aware of you.You can attack with long range weapons or avoid the enemy. Remember that there are no experience points to be gained for killing enemies!"};
      // The two rating sections are numbered inside the body text and separated by blank-line
      // markers.
      weaponsHelp = new String[]{"Weapons", "There are two factors by which the quality of a weapon is measured. <br> <br> 1. Damage <br> This indicates how much hurt the weapon can inflict. Weapons react differently to different forms of armour. Some are effective against opponants without armour (e.g. daggers and bows) some can attack armoured foes (e.g. maces and morning-stars) and some are somewhere in between (e.g. swords). Each weapon has an approximate damage value describing it\'s effectiveness against different armour. From unarmoured (0) to heavily armoured (6) <br> <br> 2.  Combat Bonuses <br> Combat bonuses are added to a character\'s basic combat level. For example a weapon with a combat bonus of 1/-3 gives +1 to the character\'s attack and -3 to his or her defense."};
      // Uses " <br> <br> " between its two paragraphs, as combatHelp does.
      levelUpHelp = new String[]{"Level up", "When a character has gathered enough Expierience Points, he gains the next level. This is an important event! All areas of a character are raised: his Life and Mana Points (if any); any Attributes gain an extra point and Skills also go up. <br> <br> Characters with magical abilities can learn a new Spell (Wizards can learn two!), if they have the required level of knowledge. Wizards of the Black Arts are exempt, however. They must find their own magic!"};
      spellsHelp = new String[]{"Spells", "Spells are catorgarised according to their origins. Their are 10 classes of magic but no Magician can master all of them. Change the class with the #-key. <br> <br> The spells themselves are found below the relevant classes. Here you can switch the spells with the left/right-keys. If the spell shows up grey it cannot be used. Perhaps you don\'t have enough Mana."};
      // The arrays from weaponsHelp down to armourHelp go into the non-final fields, so they can
      // be replaced later; those above go into finals.
      lightHelp = new String[]{"Light", "Some areas (especially the more interesting ones!) are unlit. The group is left in the dark if they do not possess any means to make light. <br> <br> There are two light sources available: torches and spells. Spells cost Mana but light up the area. To use a torch add it to the Inventory."};
      uniteGroupHelp = new String[]{"Unite Group", "During combat the members of a group become seperated from each other. To reunite them use the \'Unite\'-command from the Menu."};
      // The body's worked figure follows its stated rule: protection is subtracted from damage, so
      // 5 damage against 3 protection costs 2 points.
      armourHelp = new String[]{"Armour", "Each type of armour raises the wearer\'s Protection level. This is subtracted from any Damage inflicted by a weapon. <br> <br> For example, if a combatant receives 5 points of damage and has a 3 point armour protection he or she only loses 2 points in total."};
      // Built last in the block; the Message constructor runs during this class's initialization.
      manualPage = new Message("manual", new String[][]{{"", "The game does not contain a tutorial as such. Short texts provide information about any new occurrances during the game. <br> <br> A comprehensive online tutorial is available at www.adventure-game.example."}});
   }
}
