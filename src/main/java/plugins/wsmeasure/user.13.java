package plugins.wsmeasure;
import com.hsyco.HsycoFile;
import com.hsyco.userBase;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class user extends userBase {
  public static Vector<String[]> Models=new Vector<String[]>();
  public static Vector<String[]> ModelsOptions=new Vector<String[]>();
  public static Vector<Integer[]> ModelsConcentrators=new Vector<Integer[]>();
  public static Vector<String[]> Concentrators=new Vector<String[]>();

  public static boolean greenUpEnabled=false;

  //WSMEASURE PLUGIN SPECIFIC UPLOAD FUNCTION TO SAVE JAR OR UNZIP ZIP IN DISK
  static int upload(String path,byte[] post)
  { String boundary="\r\n";
    String header="";
    // States: 0 reads the boundary line, 1 reads the part header up to the blank line, 2 scans the
    // content for the next delimiter, 3 marks a delimiter match.
    int state=0;
    int fileBegin=0;
    int fileEnd=0;

    try
    { File destPath=new File(path);

      pathSanityCheck(destPath,false);

      for(int i=0;i<post.length;i++)
      { switch(state)
        { case 0:
            if(post[i]=='\r')
            { if(post[i+1]!='\n') return(-1);
              state=1;
              i++;
            }
            else boundary+=(char)post[i];
            break;
          case 1:
            if(post[i]=='\r' && post[i+1]=='\n' && post[i+2]=='\r' && post[i+3]=='\n')
            { fileBegin=i+4;
              state=2;
              i+=4;
            }
            else header+=(char)post[i];
            break;
          case 2:
            for(int p=0;p<boundary.length();p++)
            { if((char)post[i+p]!=boundary.charAt(p))
              { state=2;
                break;
              }
              state=3;
            }
            if(state==3)
            { fileEnd=i-1;
              // With the loop increment this skips the CRLF, so state 0 then collects the next
              // delimiter line; a closing "--" line ends the body while still in state 1.
              i++;
              // A part with no content bytes writes nothing.
              if(fileBegin<=fileEnd)
              { int nb=header.indexOf("filename=\"");
                if(nb==-1) return(-1);
                nb+=10;
                String filename=header.substring(nb,header.indexOf('\"',nb));
                int ps1=filename.lastIndexOf('/');
                int ps2=filename.lastIndexOf('\\');
                // Only the last path component of the client filename is kept, for both '/' and
                // '\' separators.
                if(ps1!=-1 || ps2!=-1) filename=filename.substring((ps1>=ps2?ps1:ps2)+1); //Strip to filename

                // Zip archives are unpacked under "plugins", not under the given path.
                if(filename.endsWith(".zip"))
                { File destFile=new File(new File("plugins"),filename);
                  pathSanityCheck(destFile,false);
                  File parent=destFile.getParentFile();
                  if(!parent.isDirectory())
                  { if(parent.mkdir()) parent.setWritable(true,false);
                  }
                  if(!unzip(destFile,new ByteArrayInputStream(post,fileBegin,fileEnd-fileBegin+1))) return(-1);
                }
                else if(filename.equals("wsmeasure.jar") || filename.equals("wsmeasureill.jar"))
                { File tempFile=new File(destPath,".~"+filename);
                  File destFile=new File(destPath,filename);
                  pathSanityCheck(destFile,false);
                  if(!validateJarUpload(post,fileBegin,fileEnd-fileBegin+1)) return(-1);
                  FileOutputStream fos=new FileOutputStream(tempFile);
                  fos.write(post,fileBegin,fileEnd-fileBegin+1);
                  fos.close();
                  tempFile.renameTo(destFile);
                  destFile.setWritable(true,false);
                }
                else return(-1);
              }
              state=0;
              boundary="\r\n";
              header="";
            }
            break;
        }
      }
      return(post.length);
    }
    catch(Exception e) { }
    return(-1);
  }

  /**
   * Returns false on any failure, so a partial extraction gives no other signal.
   */
  static boolean unzip(File zipfile,ByteArrayInputStream data)
  { byte[] buffer=new byte[4096];
    ZipEntry entry;

    try
    { String zipname=zipfile.getName();
      if(!zipname.toLowerCase().endsWith(".zip")) return(false);
      String basepath=zipfile.getParent();
      String zipbasepath=zipname.substring(0,zipname.length()-4);
      String basecanonical=new File(basepath).getCanonicalPath();

      ZipInputStream zin=new ZipInputStream(data);

      while((entry=zin.getNextEntry())!=null)
      { if(entry.getName().startsWith(zipbasepath) && !entry.isDirectory())
        { File entryfile=new File(basepath,entry.getName());
          pathSanityCheck(entryfile,false);
          // The separator is appended so that only paths strictly below the base directory pass.
          if(!entryfile.getCanonicalPath().startsWith(basecanonical+File.separator))
            throw new SecurityException("FileServer - unzip entry outside of "+basepath);
          mkdir(entryfile.getParentFile());
          FileOutputStream fos=new FileOutputStream(entryfile);
          int len;
          while((len=zin.read(buffer))>0) fos.write(buffer,0,len);
          fos.close();
          entryfile.setWritable(true,false);
        }
        zin.closeEntry();
      }
      zin.close();
      return(true);
    }
    catch(Exception e) { }
    return(false);
  }

  /**
   * Parents are created before children, and each new directory is made writable for all users.
   */
  private static void mkdir(File f)
  { try
    { if(f==null) return;
      mkdir(f.getParentFile());
      if(f.mkdir())
      { f.setWritable(true,false);
      }
    }
    catch(Exception e) { }
  }

  //Check if the path is contained into the DIR where WSMEASURE is running
  private static void pathSanityCheck(File f,boolean rootExclusion) throws Exception
  { File root=new File(".");
    // Canonical paths are compared, so ".." segments and symbolic links are resolved before the
    // prefix test.
    if(!f.getCanonicalPath().startsWith(root.getCanonicalPath()))
      throw new SecurityException("FileServer - pathSanityCheck Violation");
    if(rootExclusion)
      if(f.getCanonicalPath().equals(root.getCanonicalPath()))
        throw new SecurityException("FileServer - pathSanityCheck Root Violation");
  }

  //If access.ini exists and is empty, it will be filled with a basic configuration using default passwords
  private static boolean accessIniInitialize()
  { File accessFile=new File("access.ini");
    // Only a readable, zero-length access.ini is filled; a missing or non-empty file is left
    // untouched.
    if(!accessFile.canRead()) return(false); //Not found
    if(accessFile.length()!=0) return(false); //File not empty
    try
    { Properties ap=new Properties();
      ap.setProperty("*administrator","<ADMINISTRATOR_HASH_1>,<ADMINISTRATOR_HASH_2>,0,0,0.0.0.0");
      ap.setProperty("installer","<INSTALLER_HASH_1>,<INSTALLER_HASH_2>,0,0,0.0.0.0");
      ap.setProperty("user","<USER_HASH_1>,<USER_HASH_2>,0,0,0.0.0.0");
      // greenUpEnabled must be set before this runs for the GreenUp account to be included.
      if(greenUpEnabled) ap.setProperty("*GreenUp","<GREENUP_HASH_1>,<GREENUP_HASH_2>,0,0,0.0.0.0");
      FileOutputStream fos=new FileOutputStream(accessFile);
      ap.store(fos,"Generated by WSMEASURE - Factory configuration");
      fos.close();
    }
    catch(Exception e) { return(false); }
    return(true);
  }


  private static void writeModelsXls()
  { try
    { FileOutputStream out=new FileOutputStream("plugins/wsmeasure/resources/wsmeasure-models.xls");
      Workbook wb=new HSSFWorkbook();
      Sheet sheet=wb.createSheet("MODELS");
      Row row=sheet.createRow(0);
      row.createCell(0).setCellValue("#");
      row.createCell(1).setCellValue("NAME");
      row.createCell(2).setCellValue("CODE");
      for(int c=3;c<=15;c++) row.createCell(c).setCellValue("C"+c);
      row.createCell(16).setCellValue("PULSE");
      row.createCell(17).setCellValue("OPTIONS");
      // Row i+1 describes model index i, and the three model vectors are read at the same index.
      for(int i=0;i<Models.size();i++)
      { String[] s=Models.get(i);
        row=sheet.createRow(i+1);
        row.createCell(0).setCellValue(i);
        if(s!=null) for(int j=0;j<s.length;j++) row.createCell(1+j).setCellValue(s[j]);
        row.createCell(16).setCellValue(ModelsConcentrators.get(i)==null?"":"Y");
        row.createCell(17).setCellValue(ModelsOptions.get(i)==null?"":"MOINV");
      }
      wb.write(out);
      out.close();
      wb.close();
    }
    catch(Exception e) { }
  }

  //Updates user.Concentrators, user.Models, user.ModelsConcentrators, user.ModelsOptions
  private static void readModelsXls(String version,boolean contrelSupport,boolean entesSupport,boolean genericModbusSupport)
  { int r=0;
    int c=0;
    int namecolumn;
    Integer[] MCALL;
    String[] MOINV={"inv"};
    HsycoFile f=new HsycoFile("plugins/wsmeasure/resources","wsmeasure-models.xls");
    ByteArrayInputStream bis=new ByteArrayInputStream(f.getBytes());

    //BRAND CONFIGURE
    if(version.equals("lg"))
    { namecolumn=2;
      // MCALL lists indexes into Concentrators. The four slots keep fixed positions, with null for
      // a disabled slot, so these indexes stay valid.
      if(entesSupport) MCALL=new Integer[] { 0,1,2,3 }; else MCALL=new Integer[] { 0,2,3 };
      Concentrators.add("0 046 87,004687".split(","));
      if(entesSupport) Concentrators.add("ENTES EPC-12,ENTES EPC-12".split(",")); else Concentrators.add(null);
      Concentrators.add("4 120 65,412065".split(","));
      Concentrators.add("4 149 26,414926".split(","));
    }
    else if(version.equals("bt"))
    { namecolumn=6;
      if(entesSupport) MCALL=new Integer[] { 0,1,2,3 }; else MCALL=new Integer[] { 0,2,3 };
      Concentrators.add("F4CON,F4CON".split(","));
      if(contrelSupport) Concentrators.add("ENTES EPC-12,ENTES EPC-12".split(",")); else Concentrators.add(null);
      Concentrators.add("F4CON12,F4CON12".split(","));
      Concentrators.add("F80BI,F80BI".split(","));
    }
    else if(version.equals("ime"))
    { namecolumn=10;
      if(entesSupport) MCALL=new Integer[] { 1,2,3 }; else MCALL=new Integer[] { 2,3 };
      Concentrators.add(null);
      Concentrators.add(null);
      Concentrators.add("IF4C001,IF4C001".split(","));
      Concentrators.add("SXMIMP,SXMIMP".split(","));
    }
    else
    { errorLog("STARTUP ERROR: wsmeasure-models.xls brand version error");
      return;
    }

    try
    { Workbook wb=new HSSFWorkbook(bis);
      bis.close();
      Sheet sheet=wb.getSheet("MODELS");
      // Every row appends exactly one entry, possibly null, to each vector, which keeps model
      // index equal to r-1.
      for(r=1;r<=sheet.getLastRowNum();r++) //Skip header
      { Row row=sheet.getRow(r);
        String[] modelData=new String[16];
        String alias;
        c=namecolumn;
        String name=row.getCell(namecolumn).getStringCellValue();
        // c always holds the column being read, so the error log names the failing cell.
        c=1;
        alias=row.getCell(1).getStringCellValue();
        if(name.length()>0)
        { modelData[0]=name;
          c=namecolumn+1;
          modelData[1]=row.getCell(c).getStringCellValue();
          c=namecolumn+2;
          modelData[13]=row.getCell(c).getStringCellValue();
          c=namecolumn+3;
          modelData[14]=row.getCell(c).getStringCellValue();
          modelData[15]=alias; //16 strings for each model entry

          if(alias.length()==0)
          { for(c=14;c<25;c++) modelData[c-12]=row.getCell(c).getStringCellValue();
          }
          else
          { String[] aliasData=Models.get(Integer.parseInt(alias));
            for(c=14;c<25;c++) modelData[c-12]=new String(aliasData[c-12]);
          }

          // Disabled models stay as null entries so later indexes do not shift; rows 42, 44, 49
          // and 50 are model indexes 41, 43, 48 and 49.
          if(r==42) Models.add(contrelSupport?modelData:null); //CONTREL
          else if(r==44) Models.add(genericModbusSupport?modelData:null); //GENERIC
          else if(r==49 || r==50) Models.add(entesSupport?modelData:null); //ENTES
          else Models.add(modelData); //OTHERS

          if(alias.length()==0)
          { c=25;
            ModelsConcentrators.add(row.getCell(25).getStringCellValue().equalsIgnoreCase("Y")?MCALL:null);
            c=26;
            ModelsOptions.add(row.getCell(26).getStringCellValue().equalsIgnoreCase("MOINV")?MOINV:null);
          }
          else
          { int aid=Integer.parseInt(alias);
            // Aliased models share the same MCALL and MOINV array instances as their target.
            ModelsConcentrators.add(ModelsConcentrators.elementAt(aid));
            ModelsOptions.add(ModelsOptions.elementAt(aid));
          }
        }
        else
        { Models.add(null);
          ModelsConcentrators.add(null);
          ModelsOptions.add(null);
        }
      }
      wb.close();
    }
    catch(Exception e) { errorLog("STARTUP ERROR: wsmeasure-models.xls R"+r+"C"+c+": "+e.getMessage()); }
  }

}
