/*
 * A signature form field built from its dictionary by FormField's constructor.
 */
package seltato;

import java.text.ParseException;

public class PdfSignatureField extends FormField
{

   public
   PdfSignatureField( PdfDictionary obj )
      throws ParseException
   {
      super(obj);
   }

}
