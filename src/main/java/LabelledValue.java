/**
 * Pairs a text label with an integer value in public mutable fields.
 */
public final class LabelledValue
   {
   public String label;
   public int value;

   public LabelledValue(final String label, final int value)
      {
      this.label = label;
      this.value = value;
      }
   }
