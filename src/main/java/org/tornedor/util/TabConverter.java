/*
 * Reads a text file line by line and writes each line back with two extra quoted columns ending in
 * CR LF: a rebuilt data field and a one-character flag. main collects options, falls back to the
 * input path when no output is named, turns both paths into absolute form with checkFileName and
 * then calls readInputFile. For each line, the text before the first double quote is kept as a
 * label. Up to three quoted fields after it are split on spaces, and their %-tokens are
 * zero-padded, sorted in descending order, rejoined and padded through PTTUtils.
 */
package org.tornedor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TabConverter
{
  final static String RELEASE = "1.0.0";

  /**
   * Controls the progress messages in readInputFile and main; it starts out true.
   */
  static boolean verbose = true;

  private static void printRelease( )
  {
    System.out.println( "TabConverter v" + RELEASE + " (c)2026-2026 Copyright Acme Dev\n" );
  }

  private static void usage( )
  {
    System.out.println( "  Options:              Default_Values__                         \n" +
                           "    -i  <input.file>                                             \n" +
                           "    -o  <output.file>   same as '-i' option                      \n" +
                           "    -v  verbose         false                                    \n" +
                           "                                                                 \n" );
  }

  /**
   * Turns a file name into an absolute, URL-friendly path ('/' separators, ':' replaced by '|').
   */
  private static String checkFileName( String fileName )
  {
    if( !fileName.startsWith( File.separator )) // no relative file names !
    {
      if( fileName.indexOf( ':' ) < 0 )
      {
        fileName = System.getProperty( "user.dir" ) + File.separator + fileName;
      }
      else
      {
        // Example: "C:\data\in.txt" on a system whose separator is '\' becomes "\C:\data\in.txt"
        // here, then "/C|/data/in.txt" below.
        fileName = File.separator + fileName;
      }
    }

    return fileName.replace( ':', '|' ).replace( '\\', '/' );
  }

  private static void readInputFile( String inputFn, String outputFn )
  {
    try
    {
      StringTokenizer stLine = null;

      OutFile outBuf = null;
      InFile inBuf = null;
      String line = null, tabLn;
      // maxSize limits a field to 20 value slots; marker stops taking tokens once it reaches it.
      int maxSize = 20, count = 0, lineCount = 0;
      char[ ] cr = new char[ 2 ];       // CR LF line terminator
      String[ ] value = new String[ maxSize ];
      // tab6 is the label, tDati the rebuilt column, tVal the five-character value, T15 the flag
      // (" ", "S" or "X") and T17 the text that is not a value.
      String tab6 = "", tDati = "", tVal = "", T15 = " ", T17 = "";

      cr[ 0 ] = '\r';
      cr[ 1 ] = '\n';

      if( verbose )
      {
        System.out.println( "Writing to file " + outputFn + "... " );
      }

      outBuf = new OutFile( (new java.net.URL( "file://" + outputFn )).getFile( ));

      if( verbose )
      {
        System.out.println( "Loading file " + inputFn + "..." );
      }

      inputFn = (new java.net.URL( "file://" + inputFn )).getFile( );

      inBuf = new InFile( inputFn );
      BufferedReader br = new BufferedReader( inBuf );

      // loop to read file lines...
      //
      while(( line = br.readLine( )) != null )
      {
        System.out.println( "line " + line );

        // Quotes act as delimiters and empty tokens are skipped, so `x,"1%A 2%B"` gives the tokens
        // `x,` and `1%A 2%B`.
        stLine = new StringTokenizer( line, "\"" );

        count = 0;
        // Reset for each line, so a line with no values writes empty columns and not the previous
        // line's.
        tab6 = tDati = tVal = T17 = "";
        T15 = " ";

        // loop to read each line field(s)
        //
        stFor: while( stLine.hasMoreTokens( ))
        {
          if( count == 0 )
          {
            tab6 = stLine.nextToken( );

            System.out.println( count + " " + tab6 );

            count++;

            // The loop goes on only while a field follows, so a line without quotes gets empty columns.
            continue stFor;
          }

          // Cleared before each field, because the sort below moves entries and stale slots would
          // otherwise survive.
          for( int i = 0; i < maxSize; i++ )
          {
            value[ i ] = "";
          }

          tabLn = stLine.nextToken( );

          String tmp = "";
          StringTokenizer stVal = new StringTokenizer( tabLn.trim( ), " " );
          int marker = 0;
          while( stVal.hasMoreTokens( ) && marker < maxSize )
          {
            String tn = stVal.nextToken( ).trim( );
            if( tn.startsWith( "S" ))
            {
              tn = "";
            }

            if( !tn.equals( "" ) && !tn.equals( "," ) && !tn.equals( "S" ))
            {

              // Padding puts the '%' at index 3: "5%WV" becomes "005%WV" and "12%A" becomes
              // "012%A". Tokens without '%' at index 1 to 3 leave their slot empty and go into
              // T17.
              if( tn.indexOf( "%" ) == 1 )
              {
                value[ marker ] = "00" + tn;
              }
              else if( tn.indexOf( "%" ) == 2 )
              {
                value[ marker ] = "0" + tn;
              }
              else if( tn.indexOf( "%" ) == 3 )
              {
                value[ marker ] = tn;
              }
              else
              {
                T17 = T17 + tn + " ";
              }

              // For "005%WV", "005" plus "00" gives "00500", which is passed to alignRightZeros
              // with width 5. A later %WV token in the same field replaces it.
              if( value[ marker ].indexOf( "%WV" ) > 0 )
              {
                tVal = PTTUtils.alignRightZeros( value[ marker ].substring( 0, value[ marker ].indexOf( "%WV" )) + "00", 5 );
              }

              // Any non-value text, or a value longer than six characters, switches to flag "S"
              // and keeps the raw field as the data text.
              if(( !T17.equals( "" )) || ( value[ marker ].trim( ).length( ) > 6 ))
              {
                T15 = "S";
                T17 = tabLn;

                if( T17.indexOf( "  S" ) > 50 )
                {
                  T17 = T17.substring( 0, T17.indexOf( "  S" ));
                }
              }

              marker++;
            }
          }

          // Because of the padding, a plain string order ranks "012%A" above "005%WV". Empty slots
          // sort last, so an empty value[0] means the field had no values.
          Arrays.sort( value, Collections.reverseOrder( ));

          if( !value[ 0 ].equals( "" ))
          {
            System.out.println( Arrays.toString( value ) + " wool " + tVal );

            tmp = "";

            if( !T15.equals( "S" ))
            {
              // Turns the padding zeros back into spaces: "005%WV" becomes "  5%WV" and "012%A"
              // becomes " 12%A". A full "123%A" gets a trailing space instead.
              for( int i = 0; i < maxSize; i++ )
              {
                // CORRECT 00int and 0int notation into fixed 3 character notation...
                if( !value[ i ].trim( ).equals( "" ))
                {
                  if( value[ i ].startsWith( "00" ))
                  {
                    tmp = tmp + "  " + value[ i ].substring( 2 );
                  }
                  else if( value[ i ].startsWith( "0" ))
                  {
                    tmp = tmp + " " + value[ i ].substring( 1 );
                  }
                  else
                  {
                    tmp = tmp + value[ i ] + " ";
                  }
                }
              }
            }

            tmp = tmp + T17;

            if( tVal.equals( "" ))
            {
              tVal = "00000";
            }

            tDati = PTTUtils.alignLeft( tmp, 64 ) + T15 + tVal;

            // When the raw field is longer than 60 characters and its first 60 characters,
            // ignoring spaces, differ from the rebuilt text, a line that is not flagged "S" is
            // marked "X".
            if(( tabLn.length( ) > 60 ) && !tabLn.substring( 0, 60 ).replace( " ", "" ).equals( tDati.substring( 0, 60 ).replace( " ", "" ).trim( )))
            {
              if( !T15.equals( "S" ))
              {
                T15 = "X";
              }
            }

            // A comma in the rebuilt data forces "S", overriding an "X" set just above.
            if( tDati.indexOf( "," ) > 0 )
            {
              T15 = "S";
            }

            System.out.println( "___T$6='" + tab6 + "'_____T$DATI='" + tDati + "'" );
          }

          count++;

          // The label makes count 1 and each field adds one, so the loop stops after the third
          // quoted field.
          if( count > 3 )
          {
            count++;

            break stFor;
          }
        }

        // The output repeats the input line and appends ,"tDati","T15" with the CR LF terminator.
        outBuf.write( line + ",\"" + tDati + "\",\"" + T15 + "\"" + String.valueOf( cr ));
        lineCount++;
      }

      if( verbose )
      {
        System.out.println( "read " + lineCount + " lines" );
      }

      br.close( );
      outBuf.close( );
    }
    catch( FileNotFoundException fe )
    {
      System.out.println( "File missing...\n" + fe + "\nCannot compute." );

      // Both failures end the program with status 1, so no later lines are processed.
      System.exit( 1 );
    }
    catch( IOException ie )
    {
      System.out.println( "main: " + ie + "\n Something wicked happened. Cannot compute." );

      System.exit( 1 );
    }
  }

  public static void main( String[ ] arg )
  {
    String inputFn = null, outputFn = null;
    // Maps each dash option to the argument that follows it.
    Hashtable options = new Hashtable( );

    printRelease( );

    for( int i = 0; i < arg.length; i++ )
    {
      if( arg[ i ].equals( "-h" ) || arg[ i ].equals( "--help" ))
      {
        TabConverter.usage( );
        System.exit( 0 );
      }
      else if( arg[ i ].equals( "-v" ))
      {
        verbose = true;
      }
      else if( arg[ i ].startsWith( "-" ) && ( i + 1 < arg.length ))
      {
        // Any dash option that has a following argument consumes it, so that argument is not taken
        // as a file name.
        options.put( arg[ i ], arg[ i + 1 ] );
        i++;
      }
      else
      {
        // A bare argument becomes the input name, and the last one given wins. -i is consulted
        // only when no bare argument was given.
        inputFn = arg[ i ];
      }
    }

    if( inputFn == null )
    {
      inputFn = (String) options.get( "-i" );
    }

    if( inputFn == null )
    {
      TabConverter.usage( );
      System.out.println( "Input File Name Missing! Cannot Compute." );
      System.exit( 1 );
    }

    outputFn = (String) options.get( "-o" );

    if( outputFn == null )
    {
      outputFn = inputFn;
    }

    inputFn = checkFileName( inputFn );
    outputFn = checkFileName( outputFn );

    TabConverter.readInputFile( inputFn, outputFn );

    if( verbose )
    {
      System.out.println( "done." );
    }

    System.exit( 0 );
  }
}
