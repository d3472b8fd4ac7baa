/*
 * Keeps one process-wide menu model and the files behind it: a JSON menu definition and its icon
 * images under the app's files directory. loadAndStore parses downloaded JSON, builds a candidate
 * menu with buildMenu and fetches the icons of shown options into memory through checkIcons and
 * checkIcon. Only when some option is visible and every icon download succeeds does it replace the
 * icons folder, write menubar.json and swap the in-memory menu. loadMenuStored rebuilds the menu
 * from menubar.json, and loadAndStoreDefault copies the bundled assets into place before
 * reloading. Failures are swallowed and show up only through loadErrorMsg or a null menu.
 */
package es.talvera.android.oneclick.singleton;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.enums.menu.MenuOptionType;
import es.talvera.android.oneclick.pojo.menu.Menu;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.services.ReportService;
import es.talvera.android.oneclick.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuBar {

    /**
     * Volatile so that the double-checked test in createInstance never sees a half-built instance
     * from another thread.
     */
    private static volatile MenuBar INSTANCE = null;
    /**
     * Stays null until a load succeeds; buildMenu returning null on bad JSON can also set it back
     * to null through loadMenuStored.
     */
    private Menu menu;
    /**
     * Both SSL fields are null when initSSLContext failed; checkIcon then leaves the connection's
     * own socket factory and verifier in place.
     */
    private SSLContext sslContext;
    private HostnameVerifier sslHostnameVerifier;

	/**
	 * Set only on failures, by checkIcon and by loadAndStore's catch block; nothing here clears
	 * it, so callers reset it through the setter.
	 */
	private String loadErrorMsg;

	private MenuBar() {
		initSSLContext();
	}

	/**
	 * Double-checked locking: the outer test skips the lock once the instance exists, and the
	 * inner test stops a second thread that waited on the lock from building another one.
	 */
	private static void createInstance() {
		if (INSTANCE == null) {
        	synchronized(MenuBar.class) {
        		if (INSTANCE == null) {
        			INSTANCE = new MenuBar();
        		}
        	}
        }
	}

	public static MenuBar getInstance() {
		createInstance();
		return INSTANCE;
	}

	/**
	 * Throwing here keeps clone from producing a second instance beside the singleton.
	 */
	@Override
    public Object clone() throws CloneNotSupportedException {     
        throw new CloneNotSupportedException();   
    }

	private void initSSLContext() {
        try {
			// Default certificate validation and hostname verification
			this.sslHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

			// Initialising with null key and trust managers makes the context use the platform's
			// default managers, together with the default hostname verifier taken just above.
			this.sslContext = SSLContext.getInstance("SSL");
			this.sslContext.init(null, null, new SecureRandom());

        } catch (Throwable t) {
        	// Any failure clears both fields together, so checkIcon's single null test on
        	// sslContext covers the verifier too.
        	this.sslContext = null;
        	this.sslHostnameVerifier = null;
        }
    }

	public Menu getMenu() {
		return menu;
	}

	public String getLoadErrorMsg() {
		return loadErrorMsg;
	}

	public void setLoadErrorMsg(String loadErrorMsg) {
		this.loadErrorMsg = loadErrorMsg;
	}

	/**
	 * Copies until read returns -1, in 1024-byte chunks, and leaves closing both streams to the
	 * caller.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
	}

	/**
	 * Returns false on any failure, including a missing asset or a destination folder that does
	 * not exist, because FileOutputStream does not create parent directories.
	 */
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath)
	{
		boolean ret;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(fromAssetPath);
			out = new FileOutputStream(toPath);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			ret = true;
		} catch(Throwable e) {
			ret = false;
		} finally {
			if (in!=null)
			{
				try
				{
					in.close();
				} catch (IOException e) {
				}
			}
			if (out!=null)
			{
				try
				{
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Copies only the direct entries of the asset folder. An empty listing gives true, and a
	 * failing list call gives false.
	 */
	private static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath)
	{
		boolean ret;
		try {
			String[] files = assetManager.list(fromAssetPath);
			ret = true;
			for (String file : files)
			{
				// The &= keeps copying the remaining files after one fails, but the overall result
				// stays false.
				ret &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
			}

		} catch (Throwable e) {
			ret = false;
		}

		return ret;
	}

    /**
     * Returns null instead of throwing for empty text or any parse problem, including a missing
     * required key or an unknown type name, so a single bad element discards the whole menu.
     */
    private Menu buildMenu(String jsonContent)
    {
    	Menu menuTemp;
		try {

			if (!StringUtils.hasText(jsonContent))
			{
				throw new Throwable();
			}

			menuTemp = new Menu();
            JSONObject menuJson;
            try {
                // Accepts either a bare object or an array, in which case only the first element
                // is read.
                menuJson = new JSONObject(jsonContent);
            } catch (JSONException ex){
                menuJson = new JSONArray(jsonContent).getJSONObject(0);
            }
			menuTemp.setNombre(menuJson.getString("nombre"));
			menuTemp.setVersion(menuJson.getInt("version"));
			// Integer flags are read as booleans, with any non-zero value meaning true.
			menuTemp.setUpdate(menuJson.getInt("update") != 0);

			JSONArray elements = menuJson.getJSONArray("elements");
			for (int i = 0; i < elements.length(); i++)
			{
				JSONObject menuOptionJson = elements.getJSONObject(i);

				MenuOption menuOption = new MenuOption(null);
				menuOption.setId(menuOptionJson.getString("id"));
				menuOption.setIcon(menuOptionJson.getString("icon"));
				menuOption.setText(menuOptionJson.getString("text"));
				menuOption.setPosition(menuOptionJson.getInt("position"));
				menuOption.setEnabled(menuOptionJson.getInt("enabled") != 0);
				// valueOf throws for a type string that does not match an enum constant exactly;
				// the outer catch then turns that into a null menu.
				menuOption.setType(MenuOptionType.valueOf(menuOptionJson.getString("type")));
				menuOption.setNeedLogin(menuOptionJson.getInt("login") != 0);
				menuOption.setLink(menuOptionJson.getString("link"));

				String platforms = menuOptionJson.getString("platforms");
				if (StringUtils.hasText(platforms))
				{
					// Semicolon-separated lists are split as written: "a;b" adds a and b, while
					// "a;;b" also passes an empty string in the middle.
					String[] platformsArray = platforms.split(";");
					for (String platform : platformsArray)
					{
						menuOption.addPlatform(platform);
					}
				}

				String screens = menuOptionJson.getString("screens");
				if (StringUtils.hasText(screens))
				{
					String[] screensArray = screens.split(";");
					for (String screen : screensArray)
					{
						menuOption.addScreen(screen);
					}
				}

				//params
				if (menuOptionJson.has("params") && !menuOptionJson.isNull("params"))
				{
					// Each param value is first tried as an array. Arrays become a List of their
					// raw elements, any other value is stored as parsed, and a JSON null is stored
					// as null.
					Iterator<String> iter = menuOptionJson.getJSONObject("params").keys();
					while (iter.hasNext()) {
						String key = iter.next();
						Object value = null;
						if (!menuOptionJson.getJSONObject("params").isNull(key)) {
							// getJSONArray throws JSONException for a value that is not an array,
							// and that exception is the signal to fall back to the plain value.
							try {
								//Obtenemos los valores del array
								JSONArray paramArr = menuOptionJson.getJSONObject("params").getJSONArray(key);
								List<Object> arrValues = new ArrayList<>();
								for (int j = 0; j < paramArr.length(); ++j) {
									arrValues.add(paramArr.get(j));
								}
								value = arrValues;
							} catch (JSONException e) {
								//Como no es un array cogemos el valor directamente
								value = menuOptionJson.getJSONObject("params").get(key);
							}
						}
						menuOption.addParam(key, value);
					}
				}

				// An option is top-level when "menu" is JSON null or has no text; the isNull test
				// is what catches the JSON null case.
				String menuParent = menuOptionJson.getString("menu");
				if (menuOptionJson.isNull("menu") || !StringUtils.hasText(menuParent))
				{
					menuTemp.addMenuItem(menuOption);
				}
				else
				{
					// Options whose parent is not found are skipped
					for (MenuOption aOption : menuTemp.getMenuItems())
					{
						if (menuParent.equals(aOption.getId()))
						{
							menuOption.setParent(aOption);
							aOption.addSubmenuOption(menuOption);
							break;
						}
					}
				}
			}

		} catch (Throwable e) {
			// Any failure discards the partly built menu, and callers tell success from failure by
			// the null.
			menuTemp=null;
		}

		return menuTemp;
    }

	/**
	 * Leaves menu untouched when the file is missing or reading fails, but sets it to null when
	 * the file exists and buildMenu rejects its contents.
	 */
	public void loadMenuStored(Context context)
	{
		BufferedReader br = null;
		try {
			File menujson = new File(context.getFilesDir(), "menubar.json");
			if (menujson.exists())
			{
				br = new BufferedReader(new FileReader(menujson));
				StringBuilder fileContent = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null)
				{
					// Lines are joined without separators, which only removes whitespace between
					// JSON tokens and so still parses.
					fileContent.append(line);
				}
				br.close();
				menu = buildMenu(fileContent.toString());
			}
		} catch (Throwable e) {
		} finally {
			if (br!=null)
			{
				try
				{
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

    /**
     * Removes both parts of the stored menu, but the in-memory menu field keeps its current value.
     */
    public void clearMenu(Context context)
	{
		// Clear Json
		File menujson = new File(context.getFilesDir(), "menubar.json");
		if (menujson.exists())
		{
			menujson.delete();
		}

		// Clear icons
		clearIconsFolder(context);
	}

	/**
	 * Deletes only the direct files inside the icons folder. When the folder is missing it is
	 * created instead, so the copies that follow have a destination directory.
	 */
	private void clearIconsFolder(Context context)
	{
		File iconsPath = new File(context.getFilesDir(), "icons");
		if (iconsPath.exists())
		{
			File filesToDelete[] = iconsPath.listFiles();
			for (File file : filesToDelete)
			{
				file.delete();
			}
		}
		else
		{
			iconsPath.mkdirs();
		}
	}

	/**
	 * Returns the free bytes on the data partition, counted as available blocks times block size;
	 * for example 1000 blocks of 4096 bytes give 4,096,000. From that API level on, the
	 * long-returning StatFs methods are used.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressWarnings("deprecation")
	private static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			blockSize = stat.getBlockSizeLong();
		}
		else
		{
			blockSize = stat.getBlockSize();
		}
		long availableBlocks;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			availableBlocks = stat.getAvailableBlocksLong();
		}
		else
		{
			availableBlocks = stat.getAvailableBlocks();
		}
		return availableBlocks * blockSize;
	}

	/**
	 * The order matters: clearIconsFolder runs first because it also creates the icons folder that
	 * copyAssetFolder writes into. Copy results are ignored, and loadMenuStored then reads back
	 * whatever was written.
	 */
	public void loadAndStoreDefault(Context context)
	{
		ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStoreDefault - Borrado de los archivos existentes");
		clearIconsFolder(context);

		ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStoreDefault - Copia de los iconos por defecto");
		copyAssetFolder(context.getAssets(), "menu/default_icons", new File(context.getFilesDir(), "icons").getAbsolutePath());

		ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStoreDefault - Copia del menú por defecto");
		copyAsset(context.getAssets(), "menu/default.json", new File(context.getFilesDir(), "menubar.json").getAbsolutePath());

		ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStoreDefault - Carga del menú por defecto");
		loadMenuStored(context);
	}

	/**
	 * Downloads one URL fully into memory and stores the bytes in icons under the given name. It
	 * returns false on any failure and also sets loadErrorMsg and logs the error.
	 */
	private Boolean checkIcon(Context context, String name, String url, Map<String, byte[]> icons)
	{
		InputStream is = null;
        ByteArrayOutputStream os = null;

		long start = System.currentTimeMillis();
		Boolean descargado;

		try
		{
			ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "checkIcon - Descarga del fichero: " + url);

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The scheme test is case-insensitive, so the cast to HttpsURLConnection happens only
            // for https URLs.
            if (url.toLowerCase().startsWith("https") && sslContext!=null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(sslHostnameVerifier);
            }

            is = conn.getInputStream();

            os = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int leido = is.read(buffer);
            // The loop stops at the first read that returns zero or -1.
            while ( leido > 0)
            {
                os.write(buffer, 0, leido);
                leido = is.read(buffer);
            }
            os.flush();

            icons.put(name, os.toByteArray());

            // The response code is requested only after the body has been read, so the report is
            // made for a connection that already succeeded.
            ReportService.registerConnection(context, start, System.currentTimeMillis(), "getIcon - " + name, conn.getResponseCode());

			is.close();
			os.close();
			descargado = true;
    	} catch (Throwable e) {
			ReportService.registerConnection(context, start, System.currentTimeMillis(), "getIcon - " + name, e);
			ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "ERROR", "checkIcon - Descarga errónea del fichero: " + url);
			loadErrorMsg = context.getResources().getString(R.string.menuDownloadIconError);
			descargado = false;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}

		return descargado;
	}

	/**
	 * Walks options depth-first and stops at the first failed download. Icons that were already
	 * fetched stay in the map, and loadAndStore simply discards them on a false result.
	 */
	private Boolean checkIcons(Context context, List<MenuOption> options, Map<String, byte[]> icons)
	{
		Boolean descargados;
		for (MenuOption option : options)
		{
			// Descargamos el icono de cada opción en el tamaño adecuado a la densidad de pantalla
			String urlOriginal = option.getIcon();

			int pointIndex = urlOriginal.lastIndexOf(".");
			if (pointIndex<0)
			{
				return false;
			}

			String iconName;
			int barraIndex = urlOriginal.lastIndexOf("/");
			if ((barraIndex>-1) && (barraIndex>pointIndex))
			{
				return false;
			}
			else if (barraIndex<0)
			{
				iconName = urlOriginal;
			}
			else
			{
				iconName = urlOriginal.substring(barraIndex + 1, pointIndex);
			}

			String url2compare32x32 = urlOriginal.substring(0, pointIndex) + "_32x32" + urlOriginal.substring(pointIndex);
			String url2compare32x32Sel = urlOriginal.substring(0, pointIndex) + "_32x32_sel" + urlOriginal.substring(pointIndex);

			String url2compare48x48 = urlOriginal.substring(0, pointIndex) + "_48x48" + urlOriginal.substring(pointIndex);
			String url2compare48x48Sel = urlOriginal.substring(0, pointIndex) + "_48x48_sel" + urlOriginal.substring(pointIndex);

			String url2compare64x64 = urlOriginal.substring(0, pointIndex) + "_64x64" + urlOriginal.substring(pointIndex);
			String url2compare64x64Sel = urlOriginal.substring(0, pointIndex) + "_64x64_sel" + urlOriginal.substring(pointIndex);

			String url2compare96x96 = urlOriginal.substring(0, pointIndex) + "_96x96" + urlOriginal.substring(pointIndex);
			String url2compare96x96Sel = urlOriginal.substring(0, pointIndex) + "_96x96_sel" + urlOriginal.substring(pointIndex);

			// Each density fetches a plain and a "_sel" icon. Low and medium use 32x32, high uses
			// 48x48, extra-high uses 64x64, and both of the two highest densities use 96x96. Any
			// other value falls to the default branch.
			switch (context.getResources().getDisplayMetrics().densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					//LDPI
					descargados = checkIcon(context, iconName + "_32x32" + urlOriginal.substring(pointIndex), url2compare32x32, icons);
					if (!descargados)
					{
						return descargados;
					}
					descargados = checkIcon(context, iconName + "_32x32_sel" + urlOriginal.substring(pointIndex), url2compare32x32Sel, icons);
					if (!descargados)
					{
						return descargados;
					}
					break;

				case DisplayMetrics.DENSITY_MEDIUM:
					//MDPI
					descargados = checkIcon(context, iconName + "_32x32" + urlOriginal.substring(pointIndex), url2compare32x32, icons);
					if (!descargados)
					{
						return descargados;
					}
					descargados = checkIcon(context, iconName + "_32x32_sel" + urlOriginal.substring(pointIndex), url2compare32x32Sel, icons);
					if (!descargados)
					{
						return descargados;
					}
					break;

				case DisplayMetrics.DENSITY_HIGH:
					//HDPI
					descargados = checkIcon(context, iconName + "_48x48" + urlOriginal.substring(pointIndex), url2compare48x48, icons);
					if (!descargados)
					{
						return descargados;
					}
					descargados = checkIcon(context, iconName + "_48x48_sel" + urlOriginal.substring(pointIndex), url2compare48x48Sel, icons);
					if (!descargados)
					{
						return descargados;
					}
					break;

				case DisplayMetrics.DENSITY_XHIGH:
					//XHDPI
					descargados = checkIcon(context, iconName + "_64x64" + urlOriginal.substring(pointIndex), url2compare64x64, icons);
					if (!descargados)
					{
						return descargados;
					}
					descargados = checkIcon(context, iconName + "_64x64_sel" + urlOriginal.substring(pointIndex), url2compare64x64Sel, icons);
					if (!descargados)
					{
						return descargados;
					}
					break;

				case DisplayMetrics.DENSITY_XXHIGH:
					//XXHDPI
					descargados = checkIcon(context, iconName + "_96x96" + urlOriginal.substring(pointIndex), url2compare96x96, icons);
					if (!descargados)
					{
						return descargados;
					}
					descargados = checkIcon(context, iconName + "_96x96_sel" + urlOriginal.substring(pointIndex), url2compare96x96Sel, icons);
					if (!descargados)
					{
						return descargados;
					}
					break;

				case DisplayMetrics.DENSITY_XXXHIGH:
					//XXXHDPI (usamos los mismos iconos que para XXHDPI)
					descargados = checkIcon(context, iconName + "_96x96" + urlOriginal.substring(pointIndex), url2compare96x96, icons);
					if (!descargados)
					{
						return descargados;
					}
					descargados = checkIcon(context, iconName + "_96x96_sel" + urlOriginal.substring(pointIndex), url2compare96x96Sel, icons);
					if (!descargados)
					{
						return descargados;
					}
					break;

				// Densities not listed, such as intermediate ones, use the 64x64 pair.
				default:
					//Resto de densidades
					descargados = checkIcon(context, iconName + "_64x64" + urlOriginal.substring(pointIndex), url2compare64x64, icons);
					if (!descargados)
					{
						return descargados;
					}
					descargados = checkIcon(context, iconName + "_64x64_sel" + urlOriginal.substring(pointIndex), url2compare64x64Sel, icons);
					if (!descargados)
					{
						return descargados;
					}
					break;
			}

			// The recursion runs only when the option has submenu options, and it then downloads
			// icons just for those returned by getSubmenuOptionsToShow.
			if (!option.getSubmenuOptions().isEmpty())
			{
				descargados = checkIcons(context, option.getSubmenuOptionsToShow(), icons);
				if (!descargados)
				{
					return descargados;
				}
			}
		}

		return true;
	}

	/**
	 * True when the option or any descendant, searched recursively, has type native_in or web_in.
	 */
	private Boolean hasVisibilityItems(MenuOption menuOption)
	{
		Boolean encontrado = false;
		if ((menuOption.getType() == MenuOptionType.native_in) || (menuOption.getType() == MenuOptionType.web_in))
		{
			encontrado = true;
		}

		if (!encontrado)
		{
			for (MenuOption subOption : menuOption.getSubmenuOptions())
			{
				if (hasVisibilityItems(subOption))
				{
					encontrado = true;
					break;
				}
			}
		}

		return encontrado;
	}

	/**
	 * Checks the shown top-level items and, below each one, all of its submenu options through the
	 * recursive overload. An empty shown list gives false.
	 */
	private Boolean hasVisibilityItems(Menu menu)
	{
		Boolean encontrado;

		if (!menu.getMenuItemsToShow().isEmpty())
		{
			encontrado = false;
			for (MenuOption menuOption : menu.getMenuItemsToShow())
			{
				if ((menuOption.getType() == MenuOptionType.native_in) || (menuOption.getType() == MenuOptionType.web_in))
				{
					encontrado = true;
					break;
				}
				else
				{
					// The inner break leaves only this loop, so the found flag is checked again to
					// leave the outer loop too.
					for (MenuOption subOption : menuOption.getSubmenuOptions())
					{
						if (hasVisibilityItems(subOption))
						{
							encontrado = true;
							break;
						}
					}

					if (encontrado)
					{
						break;
					}
				}
			}
		}
		else
		{
			encontrado = false;
		}

		return encontrado;
	}

	/**
	 * A menu is applied only when nothing is loaded yet or the download sets its update flag. The
	 * new icons and JSON are written only once every icon is already in memory, so a failed
	 * download leaves the stored files unchanged.
	 */
	public void loadAndStore(Context context, String jsonFileContent)
	{
		InputStream is = null;
        OutputStream os = null;

        try
        {
			ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - Menú descargado: " + jsonFileContent);

            // Cargamos el JSON del button bar
			Menu tempMenu;
            JSONObject menuJson;
            try {
                // This parse is used only to read the update flag; buildMenu parses the same text
                // again to build the menu.
                menuJson = new JSONObject(jsonFileContent);
            } catch (JSONException ex){
                menuJson = new JSONArray(jsonFileContent).getJSONObject(0);
            }

			Boolean needUpdate = menuJson.getInt("update") != 0;

			if ((menu == null) || needUpdate)
			{
				ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - Es necesario actualizar el menú con el descargado");

				ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - Proceso de construcción del menú a partir del JSON");
				// A null result from buildMenu makes the hasVisibilityItems call below throw, and
				// that exception goes to the catch block like any other failure.
				tempMenu = buildMenu(jsonFileContent);

				ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - Proceso de descarga de iconos");
				Map<String, byte[]> icons = new HashMap<>();
				// The && means icons are downloaded only when at least one option is visible.
				if (hasVisibilityItems(tempMenu) && checkIcons(context, tempMenu.getMenuItemsToShow(), icons))
				{
					// Comprobamos el espacio disponible en memoria
					long space2spend = 0;
					// For example, two icons of 2000 and 3000 bytes plus a 500-byte JSON give 5500
					// bytes. Exceeding free space is only reported to Crashlytics, and the write
					// still goes ahead.
					for (byte[] file : icons.values())
					{
						space2spend += file.length;
					}
					byte[] bytesJson = jsonFileContent.getBytes();
					space2spend += bytesJson.length;

					if (space2spend > getAvailableInternalMemorySize())
					{
						Crashlytics.logException(new IOException("No hay espacio suficiente para la botonera"));
					}

					// Borramos los antiguos y copiamos los nuevos
					ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - Borrado de los ficheros existentes");
					// The old icons are deleted before the new ones are written, so the folder
					// ends up holding only this menu's icons.
					clearIconsFolder(context);

					ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - Copia de los ficheros descargados");

					// The is and os fields are reused on each pass, so the finally block can close
					// only the last pair that was opened.
					for (Map.Entry<String, byte[]> icon : icons.entrySet())
					{
			            // Copiamos el icono de esta opción
			            os = new FileOutputStream(new File(new File(context.getFilesDir(), "icons"), icon.getKey()).getAbsolutePath());
			            is = new ByteArrayInputStream(icon.getValue());

						copyFile(is, os);

						is.close();
						os.close();
					}

                    //Cambiamos las urls por la url del fichero local
                    ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - Cambio de URL de los iconos a local");
                    // What gets saved is the menu re-serialised after its icon links point to
                    // local files, not the downloaded text.
                    tempMenu.iconsLinkToLocal();

                    ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - Copia del menú descargado");
					os = new FileOutputStream(new File(context.getFilesDir(), "menubar.json").getAbsolutePath());
					is = new ByteArrayInputStream(tempMenu.toJSONString().getBytes());

					copyFile(is, os);

					is.close();
					os.close();

					// The in-memory menu is swapped only after the icons and the JSON have been
					// written.
					menu = tempMenu;
				}
				else if (menu == null)
				{
					ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - Carga del menú por defecto (no hay opciones visibles o no se ha descargado los iconos");
					loadAndStoreDefault(context);
				}
			}
			else
			{
				ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "INFO", "loadAndStore - NO Es necesario actualizar el menú con el descargado");
			}
        }
        catch (Throwable e)
        {
			// Any failure, including a JSON parse error, sets the error message. The current
			// menu and files stay as they were, unless the failure happens partway through
			// writing. With no menu loaded yet, the default one is loaded instead.
			loadErrorMsg = context.getResources().getString(R.string.menuDownloadIconError);
			// The stack trace is added to the log entry so the cause can be read from the report.
			ReportService.registerBuildMenuLog(context, (new Date()).getTime(), "ERROR", "loadAndStore - Error en la carga de la botonera descargada: " + Log.getStackTraceString(e));
			if (menu == null)
			{
				loadAndStoreDefault(context);
			}
        }
		finally
		{
			// Closes whatever streams were still open when the write loop stopped early.
			if (is!=null)
			{
				try
				{
					is.close();
				} catch (IOException e) {
				}
			}
			if (os!=null)
			{
				try
				{
					os.close();
				} catch (IOException e) {
				}
			}
		}

	}
}
