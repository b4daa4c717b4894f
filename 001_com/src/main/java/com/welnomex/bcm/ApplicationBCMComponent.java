/*
 * Defines the callbacks a bytecode-modification component implements, plus CodeIterator, a cursor
 * over the instruction list of a MutableCodeSegment. The iterator walks instructions in order and
 * lets callers insert, replace or delete them in place. It keeps its cursor and the index of the
 * last instruction returned in step with each edit. It also keeps a small stack of saved cursor
 * positions, which inserts and deletes shift so they go on marking the same instructions. The
 * component methods receive the class file, method and code segment being changed, and
 * examineInstruction also gets a CodeIterator for editing around the instruction it examines.
 */
package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public interface ApplicationBCMComponent
{
    public static final String COPYRIGHT = "Licensed Materials - Property of Exemplar Inc.\n\n\n" +
                                           "(C) Copyright Exemplar Inc. 2004 All Rights Reserved.\n\n" +
                                           "US Government Users Restricted Rights - Use, duplication or\n" +
                                           "disclosure restricted by GSA ADP Schedule Contract with Exemplar Inc.\n\n" +
                                           "@(#)06   1.2   " + 
                                           "bcm/src/java/com/welnomex/bcm/ApplicationBCMComponent.java, am_bcm, itcam6 " +
                                           "12/10/04 18:30:17\n";
        
    /**
     * Inner class defining iterator used to traverse code segment
     * for instruction examination and possible modification.
     */
    public static class CodeIterator implements ListIterator{
        /**
         * Taken once in the constructor; every insert, replace and delete made through the
         * iterator is applied to this list.
         */
        private List instructions;  //List of Instruction
        /**
         * Index of the instruction next() will return; it equals the list size once iteration has
         * passed the end.
         */
        private int currentIndex = 0;
        /**
         * Stays -1 until next() or previous() returns an instruction; while it is -1, remove() and
         * set() throw IllegalStateException.
         */
        private int lastIndexReturned = -1;
        
        private static final int NUM_REMEMBERED_POSITIONS = 10;
        
        /**
         * Holds at most ten saved positions, so an eleventh rememberPosition() without a matching
         * restore throws ArrayIndexOutOfBoundsException.
         */
        private int [] rememberedPosition = new int[NUM_REMEMBERED_POSITIONS];
        
        //Number of positions currently held on the remembered-position stack.
        private int currentRememberedPositionIndex = 0;
        
        protected CodeIterator(MutableCodeSegment mcs){
            instructions = mcs.getInstructions();
        }
        
        /**
         * Remember the current position of the iterator by placing it onto the stack
         */
        public void rememberPosition(){
            rememberedPosition[currentRememberedPositionIndex++] = currentIndex;
        }
        
        /**
         * Obtain the remembered position by restoring it from the stack
         */
        public void restoreRememberedPosition(){
            // Pops the most recent position; calling this with nothing saved throws
            // ArrayIndexOutOfBoundsException.
            currentIndex = rememberedPosition[--currentRememberedPositionIndex];
        }
        
        public void add(Object o){
            String METHOD = "add(Object o)";
            // Logger calls are guarded by this flag so they cost nothing when tracing is off.
            if (BcmSystem.isTraceLoggingEnabled_) {
                IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD, o);
            }
            
            // Inserts before the instruction next() would return. With the cursor at 3 and a saved
            // position of 5, the new instruction goes to 3 and the saved position becomes 6. A
            // saved position equal to 3 is not shifted, so it now marks the new instruction.
            instructions.add(currentIndex, o);
            
            //Update any remembered positions.
            for(int i=0;i<currentRememberedPositionIndex;i++)
                if(currentIndex < rememberedPosition[i]) rememberedPosition[i]++;
            
            // Advancing past the inserted instruction makes next() return the same instruction it
            // would have returned before the insert.
            currentIndex++;
            // Prevents remove() or set() from acting on an index that the insert has shifted.
            lastIndexReturned = -1;
        
            if (BcmSystem.isTraceLoggingEnabled_) {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
            } 
        }
        
        public boolean hasNext(){
            return currentIndex<instructions.size();
        }
        
        public boolean hasPrevious(){
            return currentIndex>0;
        }
        
        public Object next(){
            if(hasNext()){
                lastIndexReturned = currentIndex++;
                return instructions.get(lastIndexReturned);
            }else
                throw new java.util.NoSuchElementException();
        }
        
        /**
         * Obtain the instruction the iterator last returned, without changing the iterator's state.
         * @return  The last instruction returned, or null if there is none
         */
        public Object lastReturned(){
            if(lastIndexReturned>=0)
               return instructions.get(lastIndexReturned);
            else
               return null;
        }
        
        public int nextIndex(){
            return currentIndex;
        }
        
        public Object previous(){
            if(hasPrevious()){
                lastIndexReturned = --currentIndex - 1;
                return (lastIndexReturned>=0 ? 
                instructions.get(lastIndexReturned) 
                : null);
            }else
                throw new java.util.NoSuchElementException();
        }
        
        public int previousIndex(){
            return currentIndex - 1;
        }
        
        public void remove(){
            String METHOD = "remove()";
            if (BcmSystem.isTraceLoggingEnabled_) {
                IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
            }
            
            if(lastIndexReturned >= 0){
                instructions.remove(lastIndexReturned);
                // After next() returned index 4, the cursor is 5; removing index 4 moves it back
                // to 4, so next() returns the instruction that followed the removed one.
                if(currentIndex>=lastIndexReturned)
                    currentIndex--;
                
                //Update any remembered positions.
                for(int i=0;i<currentRememberedPositionIndex;i++)
                    if(lastIndexReturned < rememberedPosition[i]) rememberedPosition[i]--;
                    
                // Only one remove() is allowed per returned instruction; a second call throws
                // IllegalStateException.
                lastIndexReturned = -1;
        
                if (BcmSystem.isTraceLoggingEnabled_) {
                    IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
                }
            }else
                throw new IllegalStateException();
        }
        
        public void set(Object o){
            // Replacement keeps the list size, so cursor and saved positions need no adjustment.
            if(lastIndexReturned >= 0)
               instructions.set(lastIndexReturned, o);
            else
               throw new IllegalStateException();
        }
        
        public void setToIndex(int i){
            // The index is not range-checked; hasNext() and next() use it as given.
            currentIndex = i;
            lastIndexReturned = -1;
        }
        
        public int positionTo(BaseInstruction bi){
            String METHOD = "positionTo(BaseInstruction bi)";
            if (BcmSystem.isTraceLoggingEnabled_) {
                IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD, bi);
            }
            // Matches by identity, not equals(), and stops at the first match.
            for(int i=0;i<instructions.size();i++)
                if(bi == instructions.get(i)){
                    currentIndex = i;
                    lastIndexReturned = -1;
                    break;
                }
                
            if (BcmSystem.isTraceLoggingEnabled_) {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, currentIndex);
            }
            
            // If no instruction matched, the cursor and last-returned index are left unchanged,
            // and the unchanged cursor is returned.
            return currentIndex;
        }
    }
    
    public void doOverallClassModificationStart(ClassFile classFile);
    
    public void doOverallClassModificationEnd(ClassFile classFile);

    public void modifyMethodStart(ClassFile classFile, MethodInfo methodInfo, MutableCodeSegment codeSegment);
    
    public void modifyMethodEnd(ClassFile classFile, MethodInfo methodInfo, MutableCodeSegment codeSegment);
    
    public boolean instrumentationRequired();
    
    /**
     * Receives the iterator so an implementation can insert, replace or remove instructions around
     * bi; lineNo is passed alongside the instruction.
     */
    public void examineInstruction(BaseInstruction bi, CodeIterator ci, MutableCodeSegment codeSegment, ClassFile classFile, MethodInfo mi, int lineNo);
}
// End of interface
