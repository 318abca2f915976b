package seltato;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Builder for contact info.
 */
public final class ContactInfoBuilder
{
  // static fields --------------------------------------------------------------------------------
  /** field names of configuration properties having the long version of the configuration keys.  */
  private static String[] longKeys = { "formfield", "outline", "display", "reason", "contactinfo",
    "location", "showdate", "position", "width", "height", "padding", "coordinates",
    "showcontactinfo", "fontsize", "fontcolor", "bgcolor", "usespercent", "pageno", "sigPosTemplateId", "sigPosKeyword", "sigPosAlignment",
    "showtime", "endorsement", "initials" };
  /** field names of configuration properties having the short version of the configuration keys.  */
  private static String[] shortKeys = { "f", "o", "d", "r", "c", "l", "sd", "pos", "w", "h", "p", "coord", "sc", "fs", "fc", "bgc", "perc", "page", "spt", "spk", "spa", "st", "is_e", "is_i" };

  // Methods --------------------------------------------------------------------------------------
  /**
   * Compose the description of the signature settings from the contact information.
   *
   * @param settings      signature settings
   * @param annotation_CI contact info type (0 .. 24)
   * @param description   description used as is for type 0
   * @param commonName    common name
   * @param subjDN        subject DN
   * @param surname       surname
   * @param title         title
   * @param locality      locality
   * @param ou            organisation unit
   * @param organisation  organisation
   */
  public static void applyContactInfo( SignatureSettings settings,
                                       int annotation_CI,
                                       String description,
                                       String commonName,
                                       String subjDN,
                                       String surname,
                                       String title, String locality, String ou, String organisation )
  {
    // if annotation_CI is 0 and description is not empty use this as description
    if( annotation_CI == 0 && StringUtil.isNotEmpty( description ) )
    {
      // Type 0 with a non-empty description uses it verbatim; no name parts, locality or
      // organisation are added.
      settings.setDescription( description );
      return;
    }

    StringBuilder sbDescribe = new StringBuilder();
    String[] info = null;
    // Since commonName "should" be set we will compose this field instead of the subjDN
    // It "should" be in the format "Firstname Lastname"
    // split the commonName for later operations
    if( !StringUtil.isEmpty( commonName ) )
    {
      // try to split commonName into a surname and a commonname
      // seem to contain a comma => take this as separator else
      boolean isComma = commonName.contains( "," );
      // check if we have a PhD or Dr. in front
      HashSet<String> titles = new HashSet<>( Arrays.asList( new String[] { "Dr.", "PhD" } ) );
      String[] tmpSurname;
      // With a comma only ',' and ';' split, so "Doe, John" gives "Doe" and " John", and info
      // becomes {"John", "Doe"}: the last part first, then the first part.
      if( isComma ) tmpSurname = StringUtil.split( commonName, new char[] { ',', ';' } );
      else tmpSurname = StringUtil.split( commonName, new char[] { ' ', ',', ';' } );
      if( tmpSurname != null && tmpSurname.length != 0 )
      {
        if( tmpSurname.length > 1 )
        {
          // if we have a comma
          if( isComma ) info = new String[] { tmpSurname[tmpSurname.length - 1].trim(), tmpSurname[0].trim() };
          else
          { // if not, skip a leading Dr. or PhD
            // n advances only while the leading parts are titles, so "Dr. PhD Jane Roe" gives n =
            // 2 and info = {"Jane", "Roe"}; a title later in the name is not skipped.
            int n = 0;
            for( int i = 0; i < tmpSurname.length; i++ )
            {
              if( n == i && titles.contains( tmpSurname[i] ) ) n = i + 1;
            }
            // If every part is a title, fall back to the first part rather than index past the
            // end.
            if( n >= tmpSurname.length ) n = 0;
            info = new String[] { tmpSurname[n].trim(), tmpSurname[tmpSurname.length - 1].trim() };
          }
        }
        else info = new String[] { tmpSurname[0].trim(), "" };
      }
    }

    // Types 1..24 come in triples. Type mod 3 picks the name form (1 common name, 2 surname, 0
    // title), and the triple picks what the second switch appends: 1..3 nothing, 4..6 org, 7..9
    // ou, 10..12 ou and org, 13..15 locality, 16..18 locality and ou, 19..21 locality and org,
    // 22..24 locality, ou and org.
    if( annotation_CI >= 0 && annotation_CI <= 24 )
    {
      switch( annotation_CI )
      {
        // Reached only when the description was empty. A null common name is skipped, and an empty
        // one yields an empty description.
        case 0: // commonName
          if( commonName != null ) sbDescribe.append( commonName );
          break;
        case 1: // commonName, else surname and title
        case 4:
        case 7:
        case 10:
        case 13:
        case 16:
        case 19:
        case 22:
          if( !StringUtil.isEmpty( commonName ) ) sbDescribe.append( commonName );
          else if( surname != null || title != null )
          {
            if( surname != null ) sbDescribe.append( surname );
            if( title != null )
            {
              if( sbDescribe.length() > 0 ) sbDescribe.append( " " );
              sbDescribe.append( title );
            }
          }
        ;
        break;
        case 2: // surname, else first part of commonName
        case 5:
        case 8:
        case 11:
        case 14:
        case 17:
        case 20:
        case 23:
          // Falls back to info[0], which is the part after the last separator for comma names and
          // otherwise the first non-title part.
          if( surname != null ) sbDescribe.append( surname );
          else if( info != null ) sbDescribe.append( info[0] );
          break;
        case 3: // title, else last part of commonName
        case 6:
        case 9:
        case 12:
        case 15:
        case 18:
        case 21:
        case 24:
          // Falls back to info[1], which is the first part for comma names and the last part
          // otherwise. It is empty for a one-part name.
          if( title != null ) sbDescribe.append( title );
          else if( info != null ) sbDescribe.append( info[1] );
          break;
        default:
      }
      // Normal behaviour is done now add anything to it
      switch( annotation_CI )
      {
        case 4: // Name, Org
        case 5:
        case 6:
          appendOrganisation( organisation, sbDescribe );
          break;

        // Falls through on purpose: 16..18 append locality, then the organisation unit as for
        // 7..9.
        case 16: // Name,Location,Ou
        case 17:
        case 18:
          appendLocality( locality, sbDescribe );
        case 7: // Name, Ou
        case 8:
        case 9:
          appendOrgUnit( ou, sbDescribe );
          break;

        // Falls through on purpose: 22..24 append locality, then ou and organisation as for
        // 10..12.
        case 22: // Name,Location,Ou,Org
        case 23:
        case 24:
          appendLocality( locality, sbDescribe );
        case 10: // Name, Ou, Org
        case 11:
        case 12:
          appendOrgUnit( ou, sbDescribe );
          appendOrganisation( organisation, sbDescribe );
          break;

        case 13: // Name, Location
        case 14:
        case 15:
          appendLocality( locality, sbDescribe );
          break;

        case 19: // Name,Location,Org
        case 20:
        case 21:
          appendLocality( locality, sbDescribe );
          appendOrganisation( organisation, sbDescribe );
          break;
      }
    }
    else
    {
      // Out-of-range types do not throw; they are logged and fall back to the common name.
      Logger.logWarning( "Found invalid pdf signature annotation contact info type '" + annotation_CI + "'. Use common name for signature annotation." );
      if( commonName != null ) sbDescribe.append( commonName );
    }
    settings.setDescription( sbDescribe.toString() );
  }


  /**
   * Append organisation to sbDescribe.
   *
   * @param organisation Organisation
   * @param sbDescribe StringBuilder to describe contactinfo
   *
   */
  private static void appendOrganisation( String organisation, StringBuilder sbDescribe )
  {
    // Null or empty values are skipped. ", " is inserted only after existing text, so "Jane Roe"
    // plus "Sales" gives "Jane Roe, Sales", and an empty name leaves no leading separator.
    if( StringUtil.isNotEmpty( organisation ) )
    {
      if( sbDescribe.length() > 0 ) sbDescribe.append( ", " );
      sbDescribe.append( organisation );
    }
  }


  /**
   * Append ou to sbDescribe.
   *
   * @param ou Information such as organization unit
   * @param sbDescribe StringBuilder to describe contactinfo
   */
  private static void appendOrgUnit( String ou, StringBuilder sbDescribe )
  {
    // Same separator rule as appendOrganisation.
    if( StringUtil.isNotEmpty( ou ) )
    {
      if( sbDescribe.length() > 0 ) sbDescribe.append( ", " );
      sbDescribe.append( ou );
    }
  }


  /**
   * Append location to sbDescribe.
   *
   * @param location Location like Salzburg, Paris ...
   * @param sbDescribe StringBuilder to describe contactinfo
   */
  private static void appendLocality( String location, StringBuilder sbDescribe )
  {
    // Same separator rule as appendOrganisation.
    if( StringUtil.isNotEmpty( location ) )
    {
      if( sbDescribe.length() > 0 ) sbDescribe.append( ", " );
      sbDescribe.append( location );
    }
  }


} // ContactInfoBuilder
