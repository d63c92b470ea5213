package nl.norrotor.jobtease.model;

/**
 * An item of the list fragments' own lists; a list with items gets a header and footer.
 */
public class Model {
}
