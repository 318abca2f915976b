package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

/**
 * PDF signature manager
 *
 */
public class PdfSignatureManager
{
   /**
    * Every object changed here is first copied, registered with the stamper and cached in the
    * fields below, so repeated calls edit the same copy.
    */
   private final BaseDocument document;
   private final ObjectWriter stamper;
   private final PdfDictionary signatureDict;

   private PdfDictionary infoDict;
   private PdfDictionary acroFormDict;
   private PdfArray pendingFields;

   /**
    * fieldCache also stores NoFormField placeholders for names without a field, so each failed
    * lookup happens only once. The page caches are keyed by the page index before any blank page
    * is inserted.
    */
   private LinkedHashMap<String,PdfDictionary> fieldCache = new LinkedHashMap<>();
   private LinkedHashMap<Integer,PdfDictionary> pageDicts = new LinkedHashMap<>();
   private LinkedHashMap<Integer,XRefEntry> pageObjects = new LinkedHashMap<>();


   public PdfSignatureManager(BaseDocument document, ObjectWriter stamper)
   {
      this.document = document;
      this.stamper = stamper;
      // Set up a new signature object and store it here
      signatureDict = new PdfDictionary(this.document);
      // Registered now so it has an object number before setSignatureValue and
      // createSignatureAppearance refer to it.
      stamper.addObject(signatureDict, true);
      pendingFields = new PdfArray();
   }

   public PdfDictionary getSignatureDict()
   {
      return signatureDict;
   }


   public void registerAnnotation(SignatureSettings settings)
   {
      stamper.setDocumentId(settings);
   }


   // Loads and updates those fields that are mapped with the
   // given form field entries.
   // In addition, if ff is checked, this method will also walk
   // through all pre-existing PDF form fields and call their
   // apply() method to update the stream data accordingly.
   public void applyFieldValues( FormFieldEntry[] entries, boolean ff )
      throws ParseException, PdfException
   {
      // With null or empty entries no values are set, but ff still re-applies every field. The
      // first entry with an equal name wins. A null value means "" or unchecked.
      // Boolean.parseBoolean checks a box only for "true", ignoring case.
      if ((entries != null) && (entries.length > 0))
      {
         List<FormFieldEntry> list = Arrays.asList(entries);

         for (FormField formField : document.getFields())
         {
            Optional<FormFieldEntry> match = list.stream()
               .filter( e -> e.getName().equals( formField.getName() )).findFirst();

            if (match.isPresent() == false)
            {
               continue;
            }

            String value = match.get().getValue();

            if (formField instanceof TextFormField)
            {
               String s = (value != null)? value.toString() : "";
               ((TextFormField) formField).setValue( stamper, s );
            }
            else if (formField instanceof CheckBoxField)
            {
               boolean checked = (value != null)? Boolean.parseBoolean(value.toString()) : false;
               ((CheckBoxField) formField).setChecked(stamper, checked);
            }
            else if (formField instanceof PdfRadioButtonWidget)
            {
               boolean checked = (value != null)? Boolean.parseBoolean(value.toString()) : false;
               ((PdfRadioButtonWidget) formField).setChecked(stamper, checked);
            }
         }

      }

      if (ff)
      {
         for (FormField field : document.getFields())
         {
            // Update stream data (and write it to resulting PDF)
            field.apply(stamper, true);
         }
      }
   }


   // Returns a mutable document info dictionary.
   private final PdfDictionary getOrCreateInfo(boolean createIfNonExistent) throws ParseException
   {
      // Cached after the first call. A missing Info is created, registered and referenced from the
      // trailer. An existing one is copied and the copy is registered, so edits never touch the
      // parsed original.
      if (infoDict == null)
      {
         PdfDictionary rootDict = stamper.getTrailer();
         PdfDictionary newInfo, existingInfo = (PdfDictionary) rootDict.getDirect("Info");

         if (existingInfo == null)
         {
            // No info dictionary exists.
            // -> create a new one, add it to the stamper and
            // reference it from the root catalog.
            newInfo = new PdfDictionary(document);
            stamper.addObject(newInfo, true);
            rootDict.put("Info", newInfo.toReference());
         }
         else
         {
            // If an existing info dictionary is present, a copy of it
            // is used, so that the original one is not touched.
            newInfo = existingInfo.copy();
            stamper.addObject(newInfo);
         }
         infoDict = newInfo;
      }
      return infoDict;
   }


   // Returns a mutable acro form object that is loaded from the current root catalog.
   private final PdfDictionary getOrCreateAcroForm() throws ParseException
   {
      // Cached after the first call. SigFlags is written in both branches, replacing any existing
      // value. A new AcroForm is placed inline in the root catalog.
      if (acroFormDict == null)
      {
         PdfDictionary acroDict, rootDict = stamper.getRootCatalog();
         acroDict = (PdfDictionary) rootDict.getDirect("AcroForm");
         if (acroDict == null)
         {
            // Create an AcroForm dictionary, add it to the stamper and reference
            // it from the root catalog dictionary.
            acroDict = new PdfDictionary(document);

            // Make sure that an AcroForm dictionary has a /SigFlags entry
            // and a /Fields array.
            acroDict.put("SigFlags", PdfInteger.FLAGS_SIG);
            acroDict.put("Fields",   new PdfArray());
            stamper.addObject(acroDict, true);
            rootDict.put("AcroForm", acroDict);
         }
         else
         {
            // AcroForm dictionary exists.
            // -> set /SigFlags and add it to the stamper.
            acroDict.put("SigFlags", PdfInteger.FLAGS_SIG);
            stamper.addObject(acroDict);
         }

         acroFormDict = acroDict;
      }
      return acroFormDict;
   }


   // Returns a mutable fields array that is loaded from the current AcroForm object.
   private final PdfArray getOrCreateFields() throws ParseException
   {
      // Fields may be missing, an indirect reference or an inline array. A referenced array is
      // copied and registered while the AcroForm keeps the reference. An inline array is returned
      // and edited in place. Any other type throws ParseException at offset -1.
      PdfDictionary acroDict = getOrCreateAcroForm();
      PdfObject objFields = acroDict.get("Fields");
      if (objFields == null)
      {
         // Fields array missing.
         // -> create a new one and add it as entry into the AcroForm dict.
         PdfArray arrFields = new PdfArray();
         acroDict.put("Fields", arrFields);
         stamper.addObject(acroDict);
         return arrFields;
      }
      else if (objFields instanceof ObjectLocation)
      {
         // AcroForm.Fields is not a direct object but instead
         // a reference to an object (i.e. the actual field array dict).
         // -> load it and add a copy to the stamper.
         int objNum = ((ObjectLocation) objFields).getObjectNumber();
         PdfArray arrFields = (PdfArray) document.resolve(objNum).copy();
         stamper.addObject(arrFields);
         return arrFields;
      }
      else if (objFields instanceof PdfArray)
      {
         return ((PdfArray) objFields);
      }
      throw new ParseException("The Fields object in AcroForm is "+ " ot of type array. ("+ objFields.getClass() +")", -1);
   }



   /**
    * The field name comes from annotation.getFontName(). Returns null for an empty name or when
    * the document has no such field.
    */
   private final PdfDictionary getFormField(SignatureSettings annotation)
      throws ParseException
   {
      final String fieldName = annotation.getFontName();
      if (StringUtil.isEmpty(fieldName))
      {
         return null;
      }

      PdfDictionary fieldDict = fieldCache.get( fieldName );
      if (fieldDict == null)
      {
         fieldDict = document.getFieldDict( annotation.getFontName() );
         if (fieldDict == null)
         {
            // Placeholder for a missing field; it has no document and is never registered with the
            // stamper.
            fieldDict = new PdfDictionary(null);
            fieldDict.put("NoFormField", PdfBoolean.TRUE);
         }
         fieldCache.put( fieldName, fieldDict );
      }

      if (fieldDict.hasKey("NoFormField"))
      {
         return null;
      }
      return fieldDict;
   }


   private final PdfDictionary getPageDict(SignatureSettings annotation)
      throws ParseException
   {
      // Get the page dictionary for the specified page number
      Integer pageNumber = document.getPageBounds(annotation).getPageIndex();
      PdfDictionary pageDict = pageDicts.get(pageNumber);
      if (pageDict == null)
      {
         pageDict = getOrCreatePage(annotation);
      }
      return pageDict;
   }


   /**
    * True only for an enabled annotation with no font name, no font family and a page index from
    * 13 to 18 inclusive.
    */
   private final boolean isBlankSignature(SignatureSettings annotation)
   {
      final int pageIndex = annotation.getPage();
      if (annotation.isEnabled() && StringUtil.isEmpty(annotation.getFontName()))
      {
         if (StringUtil.isEmpty(annotation.getFontFamily()))
         {
            // Font name is missing and so is the font family
            if (pageIndex >= 13 && pageIndex <= 18)
            {
               // Only page values from 13 to 18 request a blank page
               return true;
            }
         }
      }
      return false;
   }


   public void setSignDate(Date date, boolean createIfNonExistent) throws ParseException
   {
      PdfDictionary objInfo = getOrCreateInfo(createIfNonExistent);
      String modDate = DateUtils.format(date);
      // Set the last modification date
      objInfo.put("ModDate", new PdfStream(modDate));
   }


   public void addSignatureInfo( SignatureSettings customSettings,
                                 boolean useAppend)
      throws ParseException
   {
      if (customSettings == null)
      {
         return;
      }

      // Names and values pair up by position. Both null counts as zero and returns without
      // creating the info dictionary. Two names with one value throw ParseException at offset 0.
      final String[] fieldNames = customSettings.getFieldNames();
      final String[] stringValues = customSettings.getFontNames();
      final int nameLen = (null != fieldNames) ? fieldNames.length : 0;
      final int valueLen = (null != stringValues) ? stringValues.length : 0;

      if (nameLen != valueLen)
      {
         throw new ParseException("PDF Sig annot item has "+ nameLen +" sig info keys but "+ valueLen +" sig infos values.", 0);
      }

      if (nameLen < 1)
      {
         // No sign info to add
         return;
      }

      PdfDictionary objInfo = getOrCreateInfo(useAppend);
      for (int i=0; i < nameLen; i++)
      {
         objInfo.put( fieldNames[i], new PdfStream(stringValues[i]) );
      }
   }


   public void setModifiedBy(String value, boolean useAppend)
      throws ParseException
   {
      PdfDictionary objInfo = getOrCreateInfo(useAppend);

      // Update the "Producer" or "ModifiedBy" entry
      PdfObject objProducer = objInfo.get("Producer");
      // A Producer that is a PasswordProvider gets "; modified using <value>" appended unless
      // verifyPassword accepts that text. Without one, a separate ModifiedBy entry is written.
      if (objProducer != null && objProducer instanceof PasswordProvider)
      {
         // Producer field is available for this PDF document
         final String mod = "modified using "+value;
         PasswordProvider prod = (PasswordProvider) objProducer;
         if (prod.verifyPassword(mod) == false)
         {
            objInfo.put("Producer", new PdfStream(prod.getPassword() +"; "+ mod));
         }
      }
      else
      {
         objInfo.put("ModifiedBy", new PdfStream(value));
      }
   }


   /**
    * Works on a copy of the page. For a blank signature, the first page of the opened page source
    * is inserted as a new kid of the same Parent. The Count of every Pages ancestor is then
    * raised.
    */
   public PdfDictionary getOrCreatePage(SignatureSettings annotation)
      throws ParseException
   {
      // Get page info (depending on sig annotation position on page)
      PageBounds info = document.getPageBounds(annotation);
      Integer pageNumber = info.getPageIndex();

      PdfDictionary pageDict = pageDicts.get(pageNumber);
      if (pageDict != null)
      {
         return pageDict;
      }

      // Check if a blank page needs to be created.
      boolean needBlank = isBlankSignature(annotation);

      // Get the page for this page info
      XRefEntry page = info.getPage();
      pageDict = page.getDictionary();
      // Create a copy of the dictionary
      pageDict = pageDict.copy();

      if (needBlank)
      {
         // Add a new blank page to the parent's kids
         Logger.logMessage("Add new blank page to set signature annotation.");
         PdfObject pageParent = pageDict.get("Parent");

         BaseDocument blank;
         try
         {
            blank = document.open(page.getSource());
         }
         catch(IOException ioe)
         {
            Logger.logThrowable(ioe);
            throw new ParseException("Cannot create blank page for signagture insertion: "+ ioe.getMessage(), -1);
         }

         page = blank.getPage(0);
         PdfDictionary pageDic = page.getDictionary().copy();

         PdfDictionary resD = page.getResources();
         PdfDictionary conD = page.getContents();

         // All objects must be added to the stamper to write it out later
         stamper.addObject(pageDic, true);
         stamper.addObject(resD, true);
         stamper.addObject(conD, true);

         pageDic.put("Parent", pageParent);

         pageDic.put("Contents", conD.toReference());
         pageDic.put("Resources", resD.toReference());

         // The direct parent's Count is set to its number of kids. An indirect Kids array is
         // copied and registered separately, and the parent keeps its reference to it.
         PdfDictionary pageParentDic = (PdfDictionary) pageDict.getDirect("Parent").copy();
         stamper.addObject(pageParentDic);

         if (pageParentDic.get("Kids") instanceof ObjectLocation)
         {
            PdfArray kids = (PdfArray) pageParentDic.getDirect("Kids").copy();
            kids.add(pageDic.toReference());
            stamper.addObject(kids);
            pageParentDic.put("Count", new PdfInteger(kids.size()));
         }
         else
         {
            PdfArray kids = (PdfArray) pageParentDic.get("Kids");
            kids.add(pageDic.toReference());
            pageParentDic.put("Kids", kids);
            pageParentDic.put("Count", new PdfInteger(kids.size()));
         }

         // The walk starts from the uncopied parent and stops at the root (no Parent) or at the
         // first node not typed Pages. The direct parent is skipped because its Count was already
         // set above.
         pageParent = pageDict.getDirect("Parent");
         PdfDictionary indirectParent = (PdfDictionary) pageParent;
         while (indirectParent.get("Parent") != null)
         {
            PdfObject type = indirectParent.get("Type");
            if (("Pages").equals( type.toString() ))
            {
               if (pageParentDic.getObjectNumber() != indirectParent.getObjectNumber())
               {
                  // An intermediate Pages node counts the new page too
                  PdfInteger count = (PdfInteger) indirectParent.get("Count");
                  indirectParent.put("Count", new PdfInteger(count.intValue() + 1));
                  stamper.addObject(indirectParent);
               }
               indirectParent = (PdfDictionary) indirectParent.getDirect("Parent");
            }
            else
            {
               break;
            }
         }

         // The node where the walk stopped, usually the root, gets its Count raised here unless it
         // is the direct parent.
         if (pageParentDic.getObjectNumber() != indirectParent.getObjectNumber())
         {
            PdfInteger count = (PdfInteger) indirectParent.get("Count");
            indirectParent.put("Count", new PdfInteger(count.intValue() + 1));
            stamper.addObject(indirectParent);
         }

         // Later users of this page info now see the blank page, one index after the original.
         info.setPage( page );
         info.setPageIndex( info.getPageIndex() + 1);

         // The returned page dictionary is the new blank page
         pageDict = pageDic;
      }
      // Stored under the original index, so later lookups for this annotation return the blank
      // page.
      pageDicts.put(pageNumber, pageDict);
      pageObjects.put(pageNumber, page);

      // Add the page dictionary to the stamper
      stamper.addObject(pageDict);

      return pageDict;
   }


   /**
    * Only a signature without a form field changes the page. Annots becomes a copy or a new array.
    * Resources are taken from the page or inherited from a Pages parent. An indirect resource
    * dictionary is copied, registered and referenced; otherwise a copy or a new dictionary is set
    * inline.
    */
   public void prepareAppearance( SignatureSettings annotation )
      throws ParseException
   {
      PdfObject objAnnots;
      final PdfDictionary pageDict;
      final boolean useField = (getFormField(annotation) != null);
      final boolean useNewPage = isBlankSignature(annotation);


      // Get the page associated with the page info
      pageDict = getPageDict( annotation );
      objAnnots = pageDict.get("Annots");
      if (objAnnots != null && objAnnots instanceof ObjectLocation)
      {
         // Annots entry is an indirect object reference
         ObjectLocation ref = (ObjectLocation) objAnnots;
         // Objects of an inserted blank page are held by the stamper, not the source document, so
         // references are resolved there.
         if (useNewPage)
         {
            objAnnots = stamper.getObject(ref.getObjectNumber());
         }
         else
         {
            objAnnots = document.resolve(ref.getObjectNumber());
         }
      }

      PdfArray annotArray;
      if ((objAnnots != null) && (objAnnots instanceof PdfArray))
      {
         // Annotations array exists.
         // -> copy it.
         annotArray = ((PdfArray) objAnnots).copy();
      }
      else
      {
         // Create an annotations array
         annotArray = new PdfArray();
      }

      if (!useField)
      {
         // Set annotations array (if signature annotation is not part of a form field entry)
         pageDict.put("Annots", annotArray);

         PdfObject objResources = pageDict.get("Resources");
         if (objResources == null)
         {
            PdfObject p = pageDict.getDirect("Parent");
            if (p != null && p instanceof PdfDictionary)
            {
               PdfDictionary pp = (PdfDictionary) p;
               // Check parent
               PdfObject pType = pp.get("Type");
               if (pType != null && pType instanceof PdfName &&
                   ((PdfName) pType).getValue().equals("Pages"))
               {
                  // Found resource dictionary in parent !
                  objResources = pp.get("Resources");
               }
            }
         }

         boolean useDirect = true;
         if (objResources != null && objResources instanceof ObjectLocation)
         {
            ObjectLocation oloc = (ObjectLocation) objResources;
            if (useNewPage)
            {
               objResources = stamper.getObject(oloc.getObjectNumber());
            }
            else
            {
               objResources = document.resolve(oloc.getObjectNumber());
            }
            useDirect = false;
         }

         final PdfDictionary pdfResources;
         if ((objResources != null) && (objResources instanceof PdfDictionary))
         {
            // Resource dictionary exists.
            // -> copy it
            pdfResources = ((PdfDictionary) objResources).copy();
            if (useDirect == false)
               stamper.addObject(pdfResources);
         }
         else
         {
            // Create a resource dictionary
            pdfResources = new PdfDictionary(document);
            stamper.addObject(pdfResources, true);
         }

         if (useDirect)
         {
            // Set direct resource dictionary (i.e. a copy)
            pageDict.put("Resources", pdfResources);
         }
         else
         {
            // Set indirect resource dictionary entry
            pageDict.put("Resources", pdfResources.toReference());
         }
      }
   }


   /**
    * Custom image, graphics and lock-document settings throw ParseException at offset -2. With a
    * form field, NeedAppearances is cleared only if present and the info dictionary is marked as
    * modified. Otherwise this only ensures a Fields array exists.
    */
   private final void updateAcroForm( SignatureSettings annotation )
      throws ParseException
   {
      if (annotation.isUseCustomImage() ||
          annotation.isUseGraphics() ||
          annotation.isLockDocument())
      {
         throw new ParseException("Cannot update AcroForm dictionary with a simple signature annotation or an endorsement annotation.", -2);
      }

      final boolean useField = (getFormField(annotation) != null);
      final PdfDictionary acroform = getOrCreateAcroForm();

      // Modify the acroform dictionary
      if (useField)
      {
         // Reset the NeedAppearances flag if present
         if (acroform.hasKey("NeedAppearances"))
         {
            acroform.put("NeedAppearances", PdfBoolean.FALSE);
         }
         // Record the modifying application in the info dictionary
         setModifiedBy("Example PDF Tool", false);
      }
      else
      {
         getOrCreateFields();
      }
   }


   public void mergePendingFields(SignatureSettings annotation)
      throws ParseException
   {
      // Returning early leaves the AcroForm untouched when nothing is pending.
      if (pendingFields == null || pendingFields.size() < 1)
      {
         return;
      }

      updateAcroForm(annotation);

      PdfArray objAcroFields = getOrCreateFields();
      if (objAcroFields != null)
      {
         for (int i=0; i < pendingFields.size(); i++)
         {
            // Pending entries must be references, or this cast throws. References already in
            // Fields are skipped, so no field is listed twice.
            ObjectLocation obj = (ObjectLocation) pendingFields.get(i);
            if (objAcroFields.contains(obj) == false)
            {
               objAcroFields.add(obj);
            }
         }

      }
   }


   // Sets the V value for the form field that is mapped to
   // the given custom signature annotations configuration.
   public PdfDictionary setSignatureValue(SignatureSettings customSettings)
      throws ParseException
   {
      if (customSettings.isUseCustomImage() ||
          customSettings.isUseGraphics() ||
          customSettings.isLockDocument())
      {
         throw new ParseException("Cannot update form field dictionary for V entry with a simple signature annotation or an endorsement annotation.", -2);
      }

      PdfDictionary formFieldDict = getFormField(customSettings);
      // A null or non-signature field is returned as is, without being registered or changed.
      if (PdfSignature.isSignatureField(formFieldDict))
      {
         stamper.addObject(formFieldDict);
         // Add a reference to the new signature dictionary (added earlier to the stamper)
         formFieldDict.put("V", signatureDict.toReference());
         if (formFieldDict.hasKey("Ff"))
         {
            PdfInteger flags = (PdfInteger)formFieldDict.get("Ff");
            // ORs in bit 1 (ReadOnly in PDF field flags) and keeps the other bits: Ff 4 becomes 5.
            formFieldDict.put("Ff", new PdfInteger(flags.intValue() | 1));
         }
         else
         {
            formFieldDict.put("Ff", PdfInteger.FIELD_FLAGS);
         }
         Logger.logMessage("Found PDF form field '"+ customSettings.getFontName() +"' with type /Sig. Will use this field as signature annotation");
      }

      // Return found form field dict (or null if not found).
      return formFieldDict;
   }


   public void setSignDate(Date signDate)
   {
      // Set signing time
      if (signDate != null)
      {
         signatureDict.put("M", new PdfStream(DateUtils.format(signDate)));
      }
   }


   public void setSignatureMetadata( SignatureSettings annotations )
   {
      if (annotations == null)
      {
         return;
      }
      String contactInfo = annotations.getContactInfo(); // /ContactInfo
      String description = annotations.getDescription(); // /Description
      String location = annotations.getLocation();       // /Location
      String reason = annotations.getReason();           // /Reason

      // %FILENAME% in the reason is replaced only when both the reason and the document file name
      // are non-null.
      if (reason != null && document.getFileName() != null)
      {
         reason = StringUtil.replace(reason, "%FILENAME%", document.getFileName());
      }

      // Set description
      if (StringUtil.isEmpty(description) == false)
      {
         PdfStream str = new PdfStream(description);
         signatureDict.put("Description", str);
      }

      // Set contact info
      if (StringUtil.isEmpty(contactInfo) == false)
      {
         PdfStream str = new PdfStream(contactInfo);
         signatureDict.put("ContactInfo", str);
         // Add the contact info also to the standard field "Name"
         signatureDict.put("Name", str);
      }

      // Set reason
      if (StringUtil.isEmpty(reason) == false)
      {
         PdfStream str = new PdfStream(reason);
         signatureDict.put("Reason", str);
      }

      // Set location
      if (StringUtil.isEmpty(location) == false)
      {
         PdfStream str = new PdfStream(location);
         signatureDict.put("Location", str);
      }
   }


   public void createSignatureAppearance( SignatureSettings annotation,
                                          Date signDate,
                                          int digestOID,
                                          boolean isEndorsement)
      throws ParseException
   {
      final PdfDictionary formFieldDict = getFormField(annotation);
      final PdfDictionary pageDict = getPageDict(annotation);
      // Read through the stamper so that copies registered by prepareAppearance are the ones seen.
      final PdfDictionary resDict = (PdfDictionary) pageDict.getResolved(stamper, "Resources");
      final PdfArray annotArray = (PdfArray) pageDict.getResolved(stamper, "Annots");
      // Only an endorsement collects new fields into the shared pending array that
      // mergePendingFields adds to Fields. Otherwise they go into a fresh array this manager does
      // not keep.
      final PdfArray pendingFields = (isEndorsement) ? this.pendingFields : new PdfArray();

      try
      {
         document.createAppearance( stamper, pageDict, resDict, annotArray, pendingFields,
                                    signatureDict.getObjectNumber(), digestOID, formFieldDict,
                                    annotation, signDate );
      }
      catch(IOException ioe)
      {
         Logger.logThrowable(ioe);
         // IO failures surface as ParseException at offset -3, apart from the -1 used for blank
         // page creation and the -2 used for unsupported settings.
         throw new ParseException("Cannot create signature annotation: "+ ioe.getMessage(), -3);
      }
   }

}
