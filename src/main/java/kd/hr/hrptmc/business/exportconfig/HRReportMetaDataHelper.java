/*
 * Exports a form's metadata as a zip and offers it for download in the given view. The form number
 * is resolved to a metadata id. App metadata, loaded by a fixed id, supplies the app number and
 * version used to build a working directory under the user's home, with one subdirectory per
 * SHA-256 hash of the request trace id. DevportalUtil writes the form there and zips it. The zip
 * is streamed into the temp file cache, and its URL is passed to the view. The finally block then
 * removes the trace-hash directory, and also the app directory if it is left empty.
 */
package kd.hr.hrptmc.business.exportconfig;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.FileUtils;

import org.apache.commons.io.FilenameUtils;

public class HRReportMetaDataHelper {

  private static final Log logger = LogFactory.getLog(HRReportMetaDataHelper.class);


  /**
   * Root of all working directories, taken from the JVM's user.home property.
   */
  private static final String USER_HOME = System.getProperty("user.home");

  private static final String DOWNLOAD_PATH = "KINGDEEDOWNLOAD";

  /**
   * @param formView  界面
   * @param bizNumber 元数据的编号
   */
  public void exportPageSource(IFormView formView, String bizNumber) {
    // A null number only logs and returns, touching neither the view nor the disk.
    if (bizNumber == null) {
      logger.info("the metadata number is null");
      return;
    }
    // 通过number获取元数据的id
    MetadataReader metadataReader = new MetadataReader();
    String bizId = metadataReader.loadIdByNumber(bizNumber, MetaCategory.Form);
    // An unknown form number likewise stops with just a log entry.
    if (bizId == null) {
      logger.info("the metadata not exist:{}", bizNumber);
      return;
    }
    // Loaded from cache by a fixed id; its number and version name the directories built below.
    AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById("2VKJ94YEM7AU", false);
    String bizAppNumber = appMeta.getNumber();
    String appVersion = appMeta.getAppElement().getVersion();

    String userDownloadPath = USER_HOME + File.separator + DOWNLOAD_PATH + File.separator;
    String appNumberPath = userDownloadPath + bizAppNumber;
    String traceIdHash = getTraceIdHash();
    String traceIdPath = appNumberPath + File.separator + traceIdHash;
    // Layout: home/KINGDEEDOWNLOAD/<app number>/<trace hash>/datamodel/<version>/main/<app
    // number>. The export and the zip both use localPath, and the cleanup removes everything from
    // the trace-hash level down.
    String localPath = traceIdPath + File.separator + "datamodel" + File.separator + appVersion + File.separator + "main" + File.separator + bizAppNumber;
    List<File> fileList = new ArrayList<>();
    // Runs before the try, so an exception here reaches the caller and the cleanup in the finally
    // block does not run.
    DevportalUtil.expFormMetadata(bizId, localPath, "EXPORT_PAGE");
    InputStream in = null;
    try {
      // fileList starts empty. The zip is then read from localPath under the name getFileName
      // gives, <bizNumber>.zip.
      DevportalUtil.zipFiles(bizNumber, localPath, fileList);
      // 数据验证
      String downloadFile = DevportalUtil.checkFilePath(FileUtils.cleanString(localPath + File.separator));
      // FilenameUtils.getName keeps only the last path segment of the zip name before it is joined
      // to the checked directory.
      Path downloadPath = Paths.get(DevportalUtil.checkFilePath(downloadFile), FilenameUtils.getName(getFileName(bizNumber)));
      in = Files.newInputStream(downloadPath);
      // The stream is stored in the temp file cache as <bizNumber>.zip, and the returned URL is
      // what the view downloads.
      String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(bizNumber + ".zip", in, 5000);
      formView.download(urls);
    } catch (Exception e) {
      // Any failure while zipping, reading or caching is logged and shown as an error
      // notification, and the cleanup below still runs.
      logger.error(e);
      formView.showErrorNotification(e.getMessage());
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        //导出完成后删除KINGDEEDOWNLOAD文件夹内缓存的压缩包
        String filePath = FileUtils.cleanString(appNumberPath + File.separator);
        File traceIdFile = new File(filePath, FilenameUtils.getName(traceIdHash));
        if (traceIdFile.exists()) {
          AppUtils.deleteKd(traceIdFile);

          String checkFilePath = FileUtils.cleanString(userDownloadPath);
          File appNumberFile = new File(checkFilePath, FilenameUtils.getName(bizAppNumber));
          File[] appNumberChildren = appNumberFile.listFiles();
          if(appNumberChildren != null && appNumberChildren.length == 0) {
            boolean appNumDelete = appNumberFile.delete();
            if (appNumDelete)
              logger.info(appNumberFile + "delete:" + appNumDelete);
          }
        }
      } catch (IOException ioExp) {
        // An IOException from closing the stream or deleting files is logged and also written to
        // the app log under "hr-report".
        logger.error(ioExp);
        AppUtils.addLog("hr-report", "exportPageSource", ioExp.getMessage());
      }
    }
  }


  private String getFileName(String bizNumber) {
    return bizNumber + ".zip";
  }

  private String getTraceIdHash() {
    // Hex SHA-256 of the current request's trace id, used as a directory name.
    return Hashing.sha256()
        .hashString(RequestContext.get().getTraceId(), Charsets.UTF_8)
        .toString();
  }

}
