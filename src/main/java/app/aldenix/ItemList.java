package app.aldenix;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemList implements Serializable {
   private final ArrayList items;
   private final String title;

   /**
    * Keeps the caller's list reference; the list contents stay mutable even though the field is
    * final.
    */
   public ItemList(ArrayList items, String title) {
      this.items = items;
      this.title = title;
   }
}
