/*
 * Manages the on-disk cache of picture-book resources. Each book or work gets a folder named by
 * its id under the image, audio or work directory from Constants, holding a zip named after the id
 * and the files unzipped next to it. The has, get and find methods build those paths and look up
 * extracted files by base name. The download methods pair two ZipTasks, each knowing its URL and
 * zip path, and hand them to a fresh ZipDownloader. The ZipDownloader loads audio then image,
 * tracks each task's state and progress, unzips each archive on finish, and merges both event
 * streams into one listener.
 */
package com.kk.kkpicbook;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.library.download.DownloadListener2;
import com.kk.kkpicbook.library.download.DownloadManager;
import com.kk.kkpicbook.util.KeyboardUtils;

import java.io.File;

public class BookResourceCache {

    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls still
     * create one instance.
     */
    private static BookResourceCache instance;

    public synchronized static BookResourceCache getInstance() {
        if (instance == null) {
            synchronized (BookResourceCache.class) {
                instance = new BookResourceCache();
            }
        }
        return instance;
    }

    public boolean hasImgZip(int bookId) {
        // Checks only that the zip exists, not that it was unzipped; for example, book 12 looks
        // for IMG_DIR + "12/12.zip".
        return new File(Constants.IMG_DIR + bookId + "/" + bookId + ".zip").exists();
    }

    public boolean hasAudioZip(int bookId) {
        return new File(Constants.AUDIO_DIR + bookId + "/" + bookId + ".zip").exists();
    }

    public boolean hasWorkZip(int workId) {
        return new File(Constants.WORK_DIR + workId + "/" + workId + ".zip").exists();

    }

    public String getAudioDir(int bookId) {
        return Constants.AUDIO_DIR + bookId + "/";
    }

    public String getImgDir(int bookId) {
        return Constants.IMG_DIR + bookId + "/";
    }

    public String findImgFile(int bookId, String nameWithoutSuffix) {
        // The folder path has no trailing slash here because findFileByPrefix adds one.
        return findFileByPrefix(Constants.IMG_DIR + bookId, nameWithoutSuffix);
    }

    public String findAudioFile(int bookId, String nameWithoutSuffix) {
        return findFileByPrefix(Constants.AUDIO_DIR + bookId, nameWithoutSuffix);
    }

    // Returns the first non-zip file in the directory whose base name matches, or "" if none.
    private String findFileByPrefix(String bookDir, String nameWithoutSuffix) {
        String filePath = "";
        File dir = new File(bookDir);
        if (dir.exists() && dir.isDirectory()) {
            for (String fileName : dir.list()) {
                // Splits on every dot, so the base name is the text before the first dot. For
                // example, "p1.mp3" gives [p1, mp3] and matches "p1", "p1.zip" is skipped, and a
                // file name with no dot is never returned.
                String[] strs = fileName.split("\\.");
                if (strs.length > 1 && strs[0].equals(nameWithoutSuffix) && !"zip".equals(strs[1])) {
                    filePath = bookDir + "/" + fileName;
                    break;
                }
            }
        }
        return filePath;
    }

    public String getWorkDir(int workId) {
        return Constants.WORK_DIR + workId + "/";
    }

    /**
     * Only builds the path of a .wav file in the work folder; the file need not exist.
     */
    public String getWavPath(int workId, String name) {
        return Constants.WORK_DIR + workId + "/" + name + ".wav";
    }

    /**
     * Both archives download in parallel. callback gets a combined onDownloadStart, progress
     * averaged over both, onFinish only after both unzip, and onError once per failing task, so it
     * can fire twice.
     */
    public void downloadBookZips(final int bookId, String imgZipUrl, String audioZipUrl, DownloadListener2 callback) {
        Logger.d("download imgZipUrl:" + imgZipUrl);
        Logger.d("download audioZipUrl:" + audioZipUrl);

        ZipTask audioZipTask = new ZipTask(audioZipUrl) {
            @Override
            public String getZipPath() {
                return getAudioDir(bookId) + bookId + ".zip";
            }
        };
        ZipTask imgZipTask = new ZipTask(imgZipUrl) {
            @Override
            public String getZipPath() {
                return getImgDir(bookId) + bookId + ".zip";
            }
        };

        ZipDownloader downloader = new ZipDownloader();
        downloader.callback = callback;
        downloader.setTasks(audioZipTask, imgZipTask).start();
    }

    /**
     * Same flow as downloadBookZips, but the first archive goes into the work folder as
     * work/<bookId>/<bookId>.zip, and the second into the book's image folder.
     */
    public void downloadWorkZips(final int bookId, String imgZipUrl, String audioZipUrl, DownloadListener2 callback) {
        Logger.d("download imgZipUrl:" + imgZipUrl);
        Logger.d("download audioZipUrl:" + audioZipUrl);

        ZipTask audioZipTask = new ZipTask(audioZipUrl) {
            @Override
            public String getZipPath() {
                return getWorkDir(bookId) + bookId + ".zip";
            }
        };
        ZipTask imgZipTask = new ZipTask(imgZipUrl) {
            @Override
            public String getZipPath() {
                return getImgDir(bookId) + bookId + ".zip";
            }
        };
        ZipDownloader downloader = new ZipDownloader();
        downloader.callback = callback;
        downloader.setTasks(audioZipTask, imgZipTask).start();
    }

    /**
     * Task lifecycle: none before loading; loading once started; error on a failed download;
     * unZipSuccess after a good unzip; downloadSuccess when the zip arrived but could not be
     * unzipped.
     */
    public enum TaskState {none, loading, error, downloadSuccess, unZipSuccess}

    /**
     * One archive to fetch. Subclasses supply where the zip is saved, which is also where it is
     * unzipped. Progress and state are written by the ZipDownloader listeners and read back to
     * combine both tasks.
     */
    abstract class ZipTask {
        private String zipUrl;
        private int progress;
        private TaskState state = TaskState.none;

        public ZipTask(String zipUrl) {
            this.zipUrl = zipUrl;
        }

        /**
         * An existing zip skips the network. onDownloadStart and onFinish are then called at once
         * on this thread, so the listener unzips the file already on disk again.
         */
        public void load(DownloadListener2 downloadListener) {
            String zip = getZipPath();
            if (new File(zip).exists()) {
                if (downloadListener != null) {
                    downloadListener.onDownloadStart();
                    downloadListener.onFinish();
                }
                return;
            }
            DownloadManager.getInstance().download(zipUrl, getZipPath(), downloadListener);
        }

        public abstract String getZipPath();

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public TaskState getState() {
            return state;
        }

        public void setState(TaskState state) {
            this.state = state;
        }
    }

    /**
     * Couples one audio task and one image task for a single download. A new instance is made for
     * each call, so task state is never shared between downloads.
     */
    private class ZipDownloader {
        private ZipTask audioTask;
        private ZipTask imageTask;
        private DownloadListener2 callback;

        public ZipDownloader setTasks(ZipTask audioTask, ZipTask imageTask) {
            this.audioTask = audioTask;
            this.imageTask = imageTask;
            return this;
        }

        public void start() {
            // A task with a null URL is never loaded. It is reported as an error, since the combined
            // onFinish can then never come.
            if (audioTask != null && audioTask.zipUrl != null) {
                audioTask.load(new DownloadListener2() {

                    @Override
                    public void onDownloadStart() {
                        Logger.d("audioZipTask onStart");
                        // Creates the id's folder, for example audio/12/, to hold the zip and its
                        // unzipped files.
                        File d = new File(audioTask.getZipPath()).getParentFile();

                        d.mkdirs();

                        audioTask.setProgress(0);
                        audioTask.setState(TaskState.loading);
                        // The combined onDownloadStart fires once both tasks have started: the
                        // other one is loading, or was already on disk and unzipped.
                        if (audioTask.getState() == TaskState.loading && (imageTask.getState() == TaskState.loading
                                || imageTask.getState() == TaskState.unZipSuccess)) {
                            if (callback != null) {
                                callback.onDownloadStart();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        Logger.e("audioZipTask onError:" + ex);
                        audioTask.setState(TaskState.error);
                        // Once this task is in error, the combined onFinish can no longer fire for
                        // this downloader, though the other task's events still reach the
                        // callback.
                        DownloadManager.getInstance().cancel(audioTask.zipUrl);

                        if (callback != null) {
                            callback.onError(ex);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        audioTask.setProgress(progress);
                        if (callback != null) {
                            // Integer average of the two tasks. Audio at 60 while image has not
                            // started gives (60 + 0) / 2 = 30. Audio done at 100 with image at 41
                            // gives 141 / 2 = 70.
                            callback.onProgress((audioTask.getProgress() + imageTask.getProgress()) / 2);
                        }
                    }

                    @Override
                    public void onFinish() {
                        Logger.d("audioZipTask onSuccess");
                        DownloadManager.getInstance().cancel(audioTask.zipUrl);
                        // Set before unzipping, since the transfer itself is done, so the averaged
                        // progress counts this task as complete.
                        audioTask.setProgress(100);
                        String zipPath = audioTask.getZipPath();
                        boolean unZip = KeyboardUtils.unzip(zipPath);
                        // A failed unzip leaves downloadSuccess, which never meets the
                        // both-unZipSuccess check, so no combined onFinish follows it.
                        audioTask.setState(unZip ? TaskState.unZipSuccess : TaskState.downloadSuccess);
                        if (callback != null) {
                            if (!unZip) {
                                callback.onError(new IllegalStateException("unZip failed"));
                                Logger.e("audioZipTask unZip failed");
                                // Deleting the bad zip makes the next load download it again
                                // instead of taking the fast path for an existing file.
                                File f = new File(zipPath);
                                f.delete();
                            } else if (audioTask.getState() == TaskState.unZipSuccess && imageTask.getState() == TaskState.unZipSuccess) {
                                if (callback != null) {
                                    callback.onFinish();
                                }
                            }
                        }
                    }
                });
            } else if (callback != null) {
                callback.onError(new IllegalStateException("no audio zip url"));
            }

            if (imageTask != null && imageTask.zipUrl != null) {
                imageTask.load(new DownloadListener2() {

                    @Override
                    public void onDownloadStart() {
                        Logger.d("imgZipTask onStart");
                        File d = new File(imageTask.getZipPath()).getParentFile();

                        d.mkdirs();

                        imageTask.setProgress(0);
                        imageTask.setState(TaskState.loading);
                        // Mirror of the audio check. If the audio zip was already on disk and
                        // unzipped, audio is unZipSuccess by now, so only this branch can fire the
                        // combined onDownloadStart.
                        if ((audioTask.getState() == TaskState.loading || audioTask.getState() == TaskState.unZipSuccess)
                                && imageTask.getState() == TaskState.loading) {
                            if (callback != null) {
                                callback.onDownloadStart();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        Logger.e("imgZipTask onError");
                        imageTask.setState(TaskState.error);
                        DownloadManager.getInstance().cancel(imageTask.zipUrl);

                        if (callback != null) {
                            callback.onError(ex);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        imageTask.setProgress(progress);
                        if (callback != null) {
                            callback.onProgress((imageTask.getProgress() + audioTask.getProgress()) / 2);
                        }
                    }

                    @Override
                    public void onFinish() {
                        Logger.d("imgZipTask onSuccess");
                        DownloadManager.getInstance().cancel(imageTask.zipUrl);
                        imageTask.setProgress(100);
                        String zipPath = imageTask.getZipPath();
                        boolean unZip = KeyboardUtils.unzip(zipPath);
                        imageTask.setState(unZip ? TaskState.unZipSuccess : TaskState.downloadSuccess);
                        if (callback != null) {
                            if (!unZip) {
                                Logger.e("imgZipTask unZip failed");
                                callback.onError(new IllegalStateException("unZip failed"));
                                File f = new File(zipPath);
                                f.delete();
                            } else if (audioTask.getState() == TaskState.unZipSuccess && imageTask.getState() == TaskState.unZipSuccess) {
                                if (callback != null) {
                                    callback.onFinish();
                                }
                            }
                        }
                    }
                });
            } else if (callback != null) {
                callback.onError(new IllegalStateException("no image zip url"));
            }
        }


    }
}
