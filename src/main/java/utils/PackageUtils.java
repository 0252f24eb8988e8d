/*
 * Static helpers that act on a package's files on disk and keep the in-memory indexes in step with
 * them: switching a package on or off by adding or removing an OFF suffix, moving it to the trash,
 * and renaming it together with its preview image. After a delete or rename, the info stored
 * through IOController and the entries in ItemsController's fastMap and pack map are updated under
 * the cleaned file name. getType resolves numeric resource type ids through a static table that is
 * built on first use. addAutoTagCategories assigns the categories whose tags appear in the file
 * name.
 */
package utils;

import controller.IOController;
import controller.ItemsController;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import model.Category;
import model.Enums.ResTypes;
import model.Settings;
import model.Structure;

import org.apache.commons.io.FilenameUtils;

public class PackageUtils {
	
	/**
	 * Lookup table from numeric resource type id to ResTypes. It stays null until the first
	 * getType call fills it, and all later calls then share it.
	 */
	private static HashMap<Long, ResTypes> types = null;
	
	/**
	 * Switches a package on or off by renaming its file. An inactive file carries OFF appended to
	 * its full name.
	 */
	public static void setActiveState(model.Package p, boolean isActive) {
		File file = p.getFile();
		// A null or missing file is only reported on stdout, and the method returns without
		// renaming anything.
		if (file == null || !file.exists()) {
			System.out.println("Hilfe");
			return;
		}
		// The current state comes from the name alone: a file that does not end in OFF counts as
		// active. If it already matches the requested state, nothing is renamed.
		boolean active = !file.getName().endsWith("OFF");
		if (active == isActive)return;
		
		File newFile;
		// Deactivating appends OFF, so a.abc becomes a.abcOFF. Activating cuts the last three
		// characters, which the check above guarantees are OFF.
		if (!isActive) {
			newFile = new File(file.getAbsolutePath() + "OFF");
		}else
			newFile = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 3));
		
		// renameTo reports failure by returning false rather than throwing. On failure, file still
		// holds the old path, so setFile below stores the unchanged file and the state stays as it
		// was.
		if (file.renameTo(newFile))
			file = newFile;
		else
			System.out.println("Renamed failed! InUse: " + file.canExecute());
		
		p.setFile(file);		
	}
	
	
	/**Deletes a given package
	 * 
	 * @param p
	 * @param itemsController
	 * @param settings
	 */
	public static void deletePackage(model.Package p, ItemsController itemsController, Settings settings) {
		// The cleaned name is taken before the file is moved and is the key removed from both maps
		// below. Nothing else runs unless moveToTrash returns true, so a package whose file was
		// not trashed keeps its image, its stored info and its map entries.
		String sName = Basics.cleanName(p.getFile().getName());
		if (Basics.moveToTrash(p.getFile())) {
			File image = p.getImage();
			// A null or missing image is skipped, and the result of delete is not checked.
			if (image != null && image.exists()) {
				image.delete();
			}
			//Delete additional infos
			IOController.deletePackageInfo(settings,p.getFile());
			
			//Remove from Hashmaps
			itemsController.fastMap.remove(Basics.cleanName(sName));
			itemsController.removeFromPackMap(Basics.cleanName(sName));
		}
	}
	
	
	/**Renames a package
	 * 
	 * @param p
	 * @param name
	 * @param s
	 * @param itemsController
	 */
	public static void changeFileName(model.Package p, String name, Settings s, ItemsController itemsController) {
		// Set only when the main file was renamed. It gates both the deletion of the old stored
		// info and the re-keying of the maps at the end.
		boolean mainFileChanged = false;
		System.out.println("CHANGE NAME!");
		File f = p.getFile();
		// A missing main file aborts before anything, including the image, is touched.
		if (!f.exists())return;
		String extension = FilenameUtils.getExtension(f.getName());
		
		File parent = f.getParentFile();
		// The new name keeps the old extension: renaming old.abc to new gives new.abc in the same
		// folder. f is not reassigned, so later steps still see the old path.
		File newFile = new File(parent.getAbsolutePath() + File.separator + name + "." + extension);
		// If renameTo fails the method carries on: the image is still renamed and the package is
		// saved with its old file.
		if (f.renameTo(newFile)) {
			p.setFile(newFile);
			mainFileChanged = true;
		}
		
		File image = p.getImagePath(s);
		String type = "";
		// The image source number picks a bracketed prefix for the new image name. A value outside
		// 0 to 4 leaves the prefix empty.
		int imageType = p.getImageSource();
		if (imageType == 0)
			type = "[NONE]";
		if (imageType == 1)
			type = "[CC]";
		if (imageType == 2)
			type = "[WEB]";
		if (imageType == 3)
			type = "[USER]";
		if (imageType == 4)
			type = "[CACHE]";
		if (image != null) {
			String baseName = FilenameUtils.getBaseName(image.getName());
			// Keeps the last two extensions of the image name. For [USER]old.abc.png, baseName is
			// [USER]old.abc, so im_exe is .abc.png. With name new and image source 3, the image
			// becomes [USER]new.abc.png.
			String im_exe = "." + FilenameUtils.getExtension(baseName) + "."	+ FilenameUtils.getExtension(image.getName());
			
			File newImage = new File(image.getParentFile().getAbsolutePath() + File.separator + type + name + im_exe);
			if (image.renameTo(newImage)) {
				p.setImagePath(newImage);
			}
		}
		// Saving runs after both renames, so it sees the updated file and image paths. The info
		// for the old main file is deleted afterwards through f, which still holds the old path.
		IOController.savePackage(p, s);
		if (mainFileChanged)
			IOController.deletePackageInfo(s, f);
		if (mainFileChanged) {
			// The pack map entry is removed under the old cleaned name, and fastMap receives the
			// package under the new cleaned name.
			itemsController.removeFromPackMap(Basics.cleanName(f.getName()));
			itemsController.fastMap.put(Basics.cleanName(p.getFile().getName()),p);
		}
	}
	
	
	/**Returns the ResType matching the given value
	 * 
	 * @param value
	 * @return
	 */
	public static ResTypes getType(long value) {
		// The table is built on the first call and reused on every later one.
		if (types == null) {
			createTypeMap();
		}
		// Keys are positive longs written with an l suffix, going up to 0xFFFFFFFF. An id read as
		// a signed int must therefore be widened without sign extension (for example value &
		// 0xFFFFFFFFL) to match keys above 0x7FFFFFFF. Any value not in the table, including 0,
		// returns UNKN.
		if (types.containsKey(value))
			return types.get(value);
		return ResTypes.UNKN;
	}
	
	
	/**Creates a HashMap of all ResourceTypes
	 * 
	 */
	private static void createTypeMap() {
		// Many ids share one type, such as the numerous _XML and THUM entries. Some ids are mapped
		// to UNKN explicitly, which getType also returns for any unlisted id.
		types = new HashMap<>();
		types.put(0x69453El, ResTypes._XML);
		types.put(0xB2D882l, ResTypes._IMG);
		types.put(0xDE5AC5l, ResTypes._RMI);
		types.put(0x10FAF71l, ResTypes.UNKN);
		types.put(0x15A1849l, ResTypes.GEOM);
		types.put(0x166038Cl, ResTypes._KEY);
		types.put(0x1661233l, ResTypes.MODL);
		types.put(0x1A527DBl, ResTypes._AUD);
		types.put(0x1D0E75Dl, ResTypes.MATD);
		types.put(0x1D10F34l, ResTypes.MLOD);
		types.put(0x1EEF63Al, ResTypes._AUD);
		types.put(0x2019972l, ResTypes.MTST);
		types.put(0x25ED6F4l, ResTypes.SIMO);
		types.put(0x2D5DF13l, ResTypes.JAZZ);
		types.put(0x33260E3l, ResTypes.TkMk);
		types.put(0x334406Cl, ResTypes._XML);
		types.put(0x33B2B66l, ResTypes.UNKN);
		types.put(0x34AEECBl, ResTypes.CASP);
		types.put(0x354796Al, ResTypes.TONE);
		types.put(0x3555BA8l, ResTypes.TONE);
		types.put(0x355E0A6l, ResTypes.BOND);
		types.put(0x3B33DDFl, ResTypes._XML);
		types.put(0x3B4C61Dl, ResTypes.LITE);
		types.put(0x3E9D964l, ResTypes._XML);
		types.put(0x418FE2Al, ResTypes.CFEN);
		types.put(0x4D2B465l, ResTypes._XML);
		types.put(0x580A2B4l, ResTypes.THUM);
		types.put(0x580A2B5l, ResTypes.THUM);
		types.put(0x580A2B6l, ResTypes.THUM);
		types.put(0x589DC44l, ResTypes.THUM);
		types.put(0x589DC45l, ResTypes.THUM);
		types.put(0x589DC46l, ResTypes.THUM);
		types.put(0x589DC47l, ResTypes.THUM);
		types.put(0x5B17698l, ResTypes.THUM);
		types.put(0x5B17699l, ResTypes.THUM);
		types.put(0x5B1769Al, ResTypes.THUM);
		types.put(0x5B1B524l, ResTypes.THUM);
		types.put(0x5B1B525l, ResTypes.THUM);
		types.put(0x5B1B526l, ResTypes.THUM);
		types.put(0x67CAA11l, ResTypes.BGEO);
		types.put(0x74DFB83l, ResTypes._XML);
		types.put(0x7936CE0l, ResTypes.SPLT);
		types.put(0xA227BCFl, ResTypes.UNKN);
		types.put(0xC772E27l, ResTypes._XML);
		types.put(0xCA4C78Bl, ResTypes._XML);
		types.put(0xD338A3Al, ResTypes.THUM);
		types.put(0xE4D15FBl, ResTypes._XML);
		types.put(0xEEB823Al, ResTypes._XML);
		types.put(0x105205BAl, ResTypes.UNKN);
		types.put(0x11E72A63l, ResTypes._XML);
		types.put(0x122FC66Al, ResTypes._XML);
		types.put(0x12496650l, ResTypes._XML);
		types.put(0x12952634l, ResTypes.LDNB);
		types.put(0x153D2219l, ResTypes.UNKN);
		types.put(0x16CA6BC4l, ResTypes._THM);
		types.put(0x16CCF748l, ResTypes.THUM);
		types.put(0x17C0C281l, ResTypes.UNKN);
		types.put(0x18F3C673l, ResTypes.UNKN);
		types.put(0x19301120l, ResTypes.WCLR);
		types.put(0x1A8506C5l, ResTypes._XML);
		types.put(0x1B25A024l, ResTypes._XML);
		types.put(0x1C12D458l, ResTypes._XML);
		types.put(0x1C1CF1F7l, ResTypes.CRAL);
		types.put(0x1C99B344l, ResTypes.ANCH);
		types.put(0x1CC04273l, ResTypes.WMAP);
		types.put(0x1D6DF1CFl, ResTypes.CCOL);
		types.put(0x20D81496l, ResTypes.UNKN);
		types.put(0x220557DAl, ResTypes.STBL);
		types.put(0x2451C101l, ResTypes._XML);
		types.put(0x2553F435l, ResTypes._XML);
		types.put(0x25796DCAl, ResTypes._OTF);
		types.put(0x2653E3C8l, ResTypes.THUM);
		types.put(0x2653E3C9l, ResTypes.THUM);
		types.put(0x2653E3CAl, ResTypes.THUM);
		types.put(0x2673076Dl, ResTypes._XML);
		types.put(0x26978421l, ResTypes._CUR);
		types.put(0x276CA4B9l, ResTypes._TTF);
		types.put(0x28B64675l, ResTypes._XML);
		types.put(0x2A8A5E22l, ResTypes.TRAY);
		types.put(0x2AD195F2l, ResTypes.UNKN);
		types.put(0x2C01BC15l, ResTypes._XML);
		types.put(0x2C70ADF8l, ResTypes._XML);
		types.put(0x2D4284F0l, ResTypes.THUM);
		types.put(0x2D4284F1l, ResTypes.THUM);
		types.put(0x2D4284F2l, ResTypes.THUM);
		types.put(0x2E47A104l, ResTypes._XML);
		types.put(0x2E75C764l, ResTypes.ICON);
		types.put(0x2E75C765l, ResTypes.ICON);
		types.put(0x2E75C766l, ResTypes.ICON);
		types.put(0x2E75C767l, ResTypes.ICON);
		types.put(0x2F59B437l, ResTypes._XML);
		types.put(0x2F7D0004l, ResTypes.IMAG);
		types.put(0x2FAE983El, ResTypes.CFND);
		types.put(0x31397645l, ResTypes._XML);
		types.put(0x319E4F1Dl, ResTypes.COBJ);
		types.put(0x339BC5BDl, ResTypes._XML);
		types.put(0x3453CF95l, ResTypes.RLE2);
		types.put(0x370EFD6El, ResTypes.ROOM);
		types.put(0x376840D7l, ResTypes._AVI);
		types.put(0x37B999F1l, ResTypes._XML);
		types.put(0x37EF2EE7l, ResTypes._XML);
		types.put(0x3924DE26l, ResTypes._BPT);
		types.put(0x3BD45407l, ResTypes._HHI);
		types.put(0x3BF8FD86l, ResTypes.UNKN);
		types.put(0x3C1AF1F2l, ResTypes.THUM);
		types.put(0x3C2A8647l, ResTypes.THUM);
		types.put(0x3F0C529Al, ResTypes.CSPN);
		types.put(0x3F163505l, ResTypes._XML);
		types.put(0x3F8662EAl, ResTypes.JPEG);
		types.put(0x3FD6243El, ResTypes._XML);
		types.put(0x4115F9D5l, ResTypes._XML);
		types.put(0x457FC032l, ResTypes._XML);
		types.put(0x48C28979l, ResTypes.CLCT);
		types.put(0x48C2D5EDl, ResTypes._XML);
		types.put(0x48C75CE3l, ResTypes._XML);
		types.put(0x49395302l, ResTypes._XML);
		types.put(0x4DB8251El, ResTypes._XML);
		types.put(0x4F726BBEl, ResTypes.FTPT);
		types.put(0x4F739CEEl, ResTypes._XML);
		types.put(0x51077643l, ResTypes._XML);
		types.put(0x51E7A18Dl, ResTypes._XML);
		types.put(0x545AC67Al, ResTypes.DATA);
		types.put(0x54BD4618l, ResTypes._XML);
		types.put(0x56278554l, ResTypes._SGI);
		types.put(0x598F28E7l, ResTypes._XML);
		types.put(0x5B02819El, ResTypes._XML);
		types.put(0x5B282D45l, ResTypes.THUM);
		types.put(0x5BE29703l, ResTypes.UNKN);
		types.put(0x5DE9DBA0l, ResTypes.THUM);
		types.put(0x5DE9DBA1l, ResTypes.THUM);
		types.put(0x5DE9DBA2l, ResTypes.THUM);
		types.put(0x6017E896l, ResTypes._XML);
		types.put(0x6224C9D6l, ResTypes._XML);
		types.put(0x626F60CCl, ResTypes.THUM);
		types.put(0x626F60CDl, ResTypes.THUM);
		types.put(0x626F60CEl, ResTypes.THUM);
		types.put(0x62E94D38l, ResTypes._XML);
		types.put(0x62ECC59Al, ResTypes._GFX);
		types.put(0x69A5DAA4l, ResTypes._XML);
		types.put(0x6B20C4F3l, ResTypes.CLIP);
		types.put(0x6DFF1A66l, ResTypes.UNKN);
		types.put(0x6E0DDA9Fl, ResTypes._XML);
		types.put(0x6F40796Al, ResTypes.WRPR);
		types.put(0x6FA49828l, ResTypes._XML);
		types.put(0x7147A350l, ResTypes._XML);
		types.put(0x71A449C9l, ResTypes.SKYB);
		types.put(0x71BDB8A2l, ResTypes.STLK);
		types.put(0x729F6C4Fl, ResTypes.UNKN);
		types.put(0x738E6C56l, ResTypes._XML);
		types.put(0x73996BEBl, ResTypes._XML);
		types.put(0x73E93EEBl, ResTypes._XML);
		types.put(0x74050B1Fl, ResTypes.STRM);
		types.put(0x76BCF80Cl, ResTypes.TRIM);
		types.put(0x78559E9El, ResTypes._XML);
		types.put(0x78C8BCE4l, ResTypes.WRMF);
		types.put(0x7DF2169Cl, ResTypes._XML);
		types.put(0x800A3690l, ResTypes._XML);
		types.put(0x81CA1A10l, ResTypes.MTBL);
		types.put(0x84C23219l, ResTypes.CFLT);
		types.put(0x86136AA5l, ResTypes._XML);
		types.put(0x892C4B8Al, ResTypes.UNKN);
		types.put(0x893E429Cl, ResTypes._XML);
		types.put(0x8B18FF6El, ResTypes.UNKN);
		types.put(0x8EAF13DEl, ResTypes._RIG);
		types.put(0x8FB3E0B1l, ResTypes._XML);
		types.put(0x9063660Dl, ResTypes.WTXT);
		types.put(0x9151E6BCl, ResTypes.CWST);
		types.put(0x91568FD8l, ResTypes.LOBJ);
		types.put(0x91EDBD3El, ResTypes.CRST);
		types.put(0x9917EACDl, ResTypes.RNDP);
		types.put(0x99CBC754l, ResTypes._XML);
		types.put(0x99D98089l, ResTypes._XML);
		types.put(0x9A20CD1Cl, ResTypes.CSTR);
		types.put(0x9C07855Fl, ResTypes._XML);
		types.put(0x9C925813l, ResTypes.THUM);
		types.put(0x9CC21262l, ResTypes._XML);
		types.put(0x9DB989FDl, ResTypes._XML);
		types.put(0x9DDB5FDAl, ResTypes._XML);
		types.put(0x9DF2F1F2l, ResTypes._XML);
		types.put(0x9F5CFF10l, ResTypes.CSTL);
		types.put(0xA0451CBDl, ResTypes.CPMP);
		types.put(0xA057811Cl, ResTypes.CFRZ);
		types.put(0xA1FF2FC4l, ResTypes.THUM);
		types.put(0xA576C2E7l, ResTypes._XML);
		types.put(0xA5DFFCF3l, ResTypes.CPLT);
		types.put(0xA8F7B517l, ResTypes.CWNS);
		types.put(0xAC03A936l, ResTypes.CMTX);
		types.put(0xAC16FBECl, ResTypes.RMAP);
		types.put(0xAD366F95l, ResTypes.THUM);
		types.put(0xAD366F96l, ResTypes.THUM);
		types.put(0xAD6FDF1Fl, ResTypes._XML);
		types.put(0xAFADAC48l, ResTypes._XML);
		types.put(0xB0118C15l, ResTypes.TMLT);
		types.put(0xB0311D0Fl, ResTypes.CRTR);
		types.put(0xB3C438F0l, ResTypes.HHBN);
		types.put(0xB4F762C9l, ResTypes.CFLR);
		types.put(0xB61DE6B4l, ResTypes._XML);
		types.put(0xB6C8B6A0l, ResTypes._IMG);
		types.put(0xB734E44Fl, ResTypes.FTPT);
		types.put(0xB7FF8F95l, ResTypes._XML);
		types.put(0xB8444447l, ResTypes.UNKN);
		types.put(0xB91E18DBl, ResTypes.UNKN);
		types.put(0xB93A9915l, ResTypes.UNKN);
		types.put(0xB9881120l, ResTypes._XML);
		types.put(0xBA7B60B8l, ResTypes._XML);
		types.put(0xBA856C78l, ResTypes.RLES);
		types.put(0xBC4A5044l, ResTypes.CLHD);
		types.put(0xBC80ED59l, ResTypes.UNKN);
		types.put(0xBDD82221l, ResTypes.AUEV);
		types.put(0xBE04173Al, ResTypes._XML);
		types.put(0xC020FCADl, ResTypes._XML);
		types.put(0xC0DB5AE7l, ResTypes.OBJD);
		types.put(0xC202C770l, ResTypes._XML);
		types.put(0xC2CAA646l, ResTypes._XML);
		types.put(0xC582D2FBl, ResTypes._XML);
		types.put(0xC5F6763El, ResTypes.CNTX);
		types.put(0xC71CA490l, ResTypes.UNKN);
		types.put(0xCB5FDDC7l, ResTypes._XML);
		types.put(0xCD9DE247l, ResTypes.THUM);
		types.put(0xD2DC5BADl, ResTypes._XML);
		types.put(0xD3044521l, ResTypes.RSLT);
		types.put(0xD33C281El, ResTypes._BPI);
		types.put(0xD382BF57l, ResTypes.FTPT);
		types.put(0xD5F0F921l, ResTypes.CWAL);
		types.put(0xD65DAFF9l, ResTypes.UNKN);
		types.put(0xD70DD79El, ResTypes._XML);
		types.put(0xD83892B7l, ResTypes._XML);
		types.put(0xD84E7FC5l, ResTypes.ICON);
		types.put(0xD84E7FC6l, ResTypes.ICON);
		types.put(0xD84E7FC7l, ResTypes.ICON);
		types.put(0xD8800D66l, ResTypes._XML);
		types.put(0xD99F5E5Cl, ResTypes.UNKN);
		types.put(0xD9BD0909l, ResTypes.WDNM);
		types.put(0xDB43E069l, ResTypes.DMAP);
		types.put(0xDD057DCCl, ResTypes._XML);
		types.put(0xDD3223A7l, ResTypes._XML);
		types.put(0xDE6AD3CFl, ResTypes._XML);
		types.put(0xDEBAFB73l, ResTypes._XML);
		types.put(0xE04A24A3l, ResTypes._XML);
		types.put(0xE06AE65El, ResTypes._XML);
		types.put(0xE0D75679l, ResTypes._XML);
		types.put(0xE0ED7129l, ResTypes.UNKN);
		types.put(0xE1477E18l, ResTypes._XML);
		types.put(0xE18CAEE2l, ResTypes.THUM);
		types.put(0xE2249422l, ResTypes.UNKN);
		types.put(0xE231B3D8l, ResTypes._XML);
		types.put(0xE24B5287l, ResTypes._XML);
		types.put(0xE254AE6El, ResTypes.THUM);
		types.put(0xE350DBD8l, ResTypes._XML);
		types.put(0xE5105066l, ResTypes._XML);
		types.put(0xE5105068l, ResTypes._XML);
		types.put(0xE55EEACBl, ResTypes._XML);
		types.put(0xE6BBD7DEl, ResTypes._XML);
		types.put(0xE7ADA79Dl, ResTypes.CFTR);
		types.put(0xE882D22Fl, ResTypes._XML);
		types.put(0xEA5118B0l, ResTypes._SWB);
		types.put(0xEAA32ADDl, ResTypes.UNKN);
		types.put(0xEB97F823l, ResTypes._XML);
		types.put(0xEBCBB16Cl, ResTypes.CTPT);
		types.put(0xEC3DA10El, ResTypes._XML);
		types.put(0xEC6A8FC6l, ResTypes._XML);
		types.put(0xEE17C6ADl, ResTypes._XML);
		types.put(0xF0633989l, ResTypes.UNKN);
		types.put(0xF1EDBD86l, ResTypes.CRPT);
		types.put(0xF3ABFF3Cl, ResTypes._XML);
		types.put(0xF93B40CFl, ResTypes._XML);
		types.put(0xF958A092l, ResTypes._XML);
		types.put(0xFA0FFA34l, ResTypes._XML);
		types.put(0xFBC3AEEBl, ResTypes._XML);
		types.put(0xFCEAB65Bl, ResTypes.THUM);
		types.put(0xFD04E3BEl, ResTypes.PRPX);
	}
	
	/**
	 * Adds each auto-tag category that has a tag contained in the cleaned file name. Both sides
	 * are lower-cased with Locale.ROOT, so the match does not depend on the default locale. For
	 * example, tag Hair and cleaned name LongHair become hair and longhair, which matches.
	 */
	public static void addAutoTagCategories(model.Package p, Structure structure) {
		for (Category c: structure.getCategories()) {
			if (c.isAutoTag()) {
				String name = Basics.cleanName(p.getFile().getName()).toLowerCase(Locale.ROOT);
				for (String tag: c.getTags()) {
					// addCategory is called once for each matching tag, so the same category id
					// can be passed more than once. An empty tag is contained in every name, so it
					// matches any package.
					if (name.contains(tag.toLowerCase(Locale.ROOT)))p.addCategory(c.getId());
				}
			}
		}
	}
}
