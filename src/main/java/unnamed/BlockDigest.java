package unnamed;

/**
 * Base implementation of a block-aware message digest
 */
public abstract class BlockDigest {    
    private long byteCount;  
    private byte[] buffer=new byte[4];
    private int bufferOffset=0;

    /**
     * update the message digest with a byte
     */
    public final void update(byte in) {
        buffer[bufferOffset++] = in;
        
        if(bufferOffset == buffer.length) {
            processWord(buffer, 0);
            bufferOffset = 0;
        }
        
        byteCount++;
    }
    
    /**
     * update the message digest with a block of bytes
     */
    public final void update(
        byte[]  in,
        int     inOff,
        int     len) {
        // fill the current word
        while((bufferOffset != 0) && (len > 0)) {
            update(in[inOff]);
            inOff++;
            len--;
        }
        
        // process whole words.
        while(len > buffer.length) {
            processWord(in,inOff);
            
            inOff += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }
        
        // load in the remainder.
        while(len > 0) {
            update(in[inOff]);
            
            inOff++;
            len--;
        }
    }
    
    /**
     * reset the byte count and the word buffer.
     */
    public void reset() {
        byteCount=0;
        bufferOffset=0;
        for(int i=0;i< buffer.length;i++) {
            buffer[i]=0;
        }
    }
    
    /**
     * process one word of input starting at inOff.
     */
    public abstract void processWord(byte[] in, int inOff);
    
    /**
     * method for handling length padding, called once the padding bytes
     * have been added.
     */
    public abstract void processLength(long bitLength);
    
    public abstract void processBlock();
    
    public final void finish() {
        long bitLength = (byteCount << 3);
        
        // add the pad bytes.
        update((byte) 128);
        
        while(bufferOffset != 0) {
            update((byte) 0);
        }
        
        processLength(bitLength);
        
        processBlock();
    }
}
