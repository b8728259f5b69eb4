package app.aldenix;

import java.io.Serializable;

/**
 * Options that go with a registered scan task. registerTask takes them but does not send them.
 */
public class ScanOptions implements Serializable {
   private final String option1;
   private final String option2;
   private final String option3;
   private final String option4;
   private final String option5;
   private final String option6;
   private final String option7;

   public ScanOptions(String option1, String option2, String option3, String option4, String option5, String option6, String option7) {
      this.option1 = option1;
      this.option2 = option2;
      this.option3 = option3;
      this.option4 = option4;
      this.option5 = option5;
      this.option6 = option6;
      this.option7 = option7;
   }
}
