/*
 * Keeps a person table's contents growing as people are added: the constructor registers a
 * listener that hands each locally added person to the inherited addPerson, and dispose
 * unregisters it.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.coreapi.Person;
import com.calsavan.spin.api.coreapi.PersonAddedListener;

import org.eclipse.jface.viewers.TableViewer;

public class AllPeopleContentProvider extends PersonContentProvider {

    private PersonAddedListener personAddedListener =
        new PersonAddedListener() {

            public void personAdded(Person person) {
                // People not added locally are ignored, so they never reach the table through this
                // listener.
                if (person.wasAddedLocally()) {
                    addPerson(person);
                }
            }
        };

    public AllPeopleContentProvider(boolean includeSelf, TableViewer viewer) {

        super(includeSelf, viewer);


                    Person.addPersonAddedListener(
            personAddedListener,
            true);
    }

    public void dispose() {

        super.dispose();
        Person.removePersonAddedListener(personAddedListener);
    }
}
