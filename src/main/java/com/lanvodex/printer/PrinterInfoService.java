package com.lanvodex.printer;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * The known printer models: a printer that is not custom must name one of them.
 */
public class PrinterInfoService {
    private static final String MODELS_RESOURCE = "/printer_models.json";
    private static Dao<PrinterInfo, String> printerInfoDao;

    public static void init(ConnectionSource connSrc) throws SQLException {
        // The DAO is static and set only here, so init must run before the instance methods use
        // it.
        printerInfoDao = DaoManager.createDao(connSrc, PrinterInfo.class);
        // Keeps an existing table and its rows across restarts.
        TableUtils.createTableIfNotExists(connSrc, PrinterInfo.class);
        Reader reader = new InputStreamReader(PrinterInfoService.class.getResourceAsStream(MODELS_RESOURCE), StandardCharsets.UTF_8);
        // Each start rewrites the stored models by name from the resource. Models no longer in the
        // file stay in the table.
        for (PrinterInfo info : new Gson().fromJson(reader, PrinterInfo[].class)) {
            printerInfoDao.createOrUpdate(info);
        }
    }

    /**
     * The model of that name, or null.
     */
    public PrinterInfo getPrinterInfo(String modelName) throws SQLException {
        return printerInfoDao.queryForId(modelName);
    }

    /**
     * Every known model as a JSON array.
     */
    public String getPrinterInfo() throws SQLException {
        return new Gson().toJson(printerInfoDao.queryForAll());
    }
}
