package cn.zalnevik.cache.trim;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract implementation of {@link CacheTrimmer} that trims on a single background thread and
 * deletes the files of the cache directory that {@link #shouldKeep} rejects.
 */
public abstract class FileCacheTrimmer implements CacheTrimmer {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private class TrimTask implements Callable<Void> {
        private final File file;

        public TrimTask(File file) {
            this.file = file;
        }

        @Override
        public Void call() throws IOException {
        	trimDirectory(file);
            return null;
        }
    }

    @Override
    public void trim(File file) {
        executor.submit(new TrimTask(file));
    }

    /**
     * Called for each file of the cache directory to decide whether it may stay.
     * 
     * @param file the file queried for deletion.
     * @param totalSize total size of files on disk.
     * @param count the number of files in the cache.
     * @return true to keep the file, false to delete it.
     */
    protected abstract boolean shouldKeep(File file, long totalSize, int count);
    
    private long totalSize(List<File> files)
    {
    	long totalSize = 0;
    	for(File file : files){
    		totalSize += file.length();
    	}
    	return totalSize;
    }
    
    // Marks the file as used, then evicts from the files of its directory.
    private void trimDirectory(File folder) throws IOException{
        VersionInfo.touch(folder);
        
        File directory = folder.getParentFile();
        List<File> files = VersionInfo.listFiles(directory);
        
    	evict(files);
    }
    
    private void evict(List<File> files){
        long totalSize = totalSize(files);
        int count = files.size();
        
        for(File file : files){
            if (!shouldKeep(file, totalSize, count)) {
                long fileSize = file.length();
                if (file.delete()) {
                    totalSize -= fileSize;
                    count--;
                }
            }
        }
    }
}
