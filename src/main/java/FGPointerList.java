/*
   A list of pointers.
*/

class FGPointerList
{
   public static final int DEFAULT_STARTSIZE = 16;
   public static final int DEFAULT_GROWSIZE = 64;

   public FGPointerList()
   {
      // Starts with room for 16 pointers and grows by 64 slots each time the array fills.
      init( DEFAULT_STARTSIZE, DEFAULT_GROWSIZE );
   }

   public FGPointerList( int startSize, int growSize )
   {
      init( startSize, growSize );
   }

   private void init( int startSize, int growSize )
   {
      m_growSize = growSize;
      growTo( startSize );
      m_numPointers = 0;
   }

   public void addPointer( Object ptr )
   {
      // When the array is full it grows by one m_growSize step, which covers the single new slot
      // when m_growSize is at least 1.
      ensureSize( m_numPointers + 1 );
      m_pointers[ m_numPointers ] = ptr;
      m_numPointers++;
   }

   public void removePointer( Object ptr )
   {
      // Matching is by reference, not equals(), so only that same object is removed, and only its
      // first occurrence.
      int idx = getPointerIdx( ptr );

      // pointer not found
      if( idx == -1 )
      {
         return;
      }

      removePointer( idx );
   }

   public void deleteAllPointers()
   {
   }

   public void removePointer( int idx )
   {
      m_pointers[ idx ] = null;

      // Each later pointer shifts down one slot, so order is kept and the list stays packed;
      // removing index 0 of 5 pointers moves 4 entries.
      for( int i = idx; i < m_numPointers - 1; i++ )
      {
         m_pointers[ i ] = m_pointers[ i + 1 ];
      }

      m_numPointers--;
   }

   public int getNumPointers()
   {
      return m_numPointers;
   }

   public Object getPointer( int idx )
   {
      return m_pointers[ idx ];
   }

   public int getPointerIdx( Object ptr )
   {
      for( int i=0; i<m_numPointers; i++ )
      {
         if( ptr == m_pointers[ i ] )
         {
            return i;
         }
      }

      return -1;
   }

   private void ensureSize( int minSize )
   {
      if( m_allocated < minSize )
      {
         growTo( m_allocated + m_growSize );
      }
   }

   private void growTo( int newSize )
   {
      // On the first call from init m_pointers is still null, so there is nothing to copy.
      Object[] newPointers = new Object[ newSize ];

      // copy the old pointers to the new larger array.
      if( m_pointers != null )
         System.arraycopy( m_pointers, 0, newPointers, 0, m_numPointers );

      m_pointers = newPointers;
      m_allocated = newSize;
   }

   private Object m_pointers[];

   /**
    * Capacity of m_pointers, kept at least m_numPointers.
    */
   private int m_allocated;

   private int m_numPointers; // number of pointers

   private int m_growSize; // number of elements to grow by when list resizes
}
